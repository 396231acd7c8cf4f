#!/bin/bash
# Compile app res + every AAR res/ with aapt v1 against Debian's API-29 framework-res.apk.
# Output: target/aapt/resources.ap_ (binary resources + binary manifest), R.java for the app package and every
# library package in target/generated-sources/aapt, R.txt in target/aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
FW=/usr/share/android-framework-res/framework-res.apk
OUT=target/aapt; GEN=target/generated-sources/aapt
rm -rf "$OUT" "$GEN" target/aar/res-filtered; mkdir -p "$OUT/gen" "$GEN"
python3 buildtools/res_filter.py   # copies target/aar/res -> target/aar/res-filtered minus what aapt v1/API 29 cannot take
S_ARGS=(-S src/main/res)
PKGS=()
while IFS=$'\t' read -r gav pkg hasres jni; do
  ga=${gav%:*}; d="target/aar/res-filtered/${ga/:/_}/res"
  if [ "$hasres" = res ] && [ -d "$d" ]; then S_ARGS+=(-S "$d"); PKGS+=("$pkg"); fi
done < target/aar/aars.tsv
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${S_ARGS[@]}" -I "$FW" \
  --min-sdk-version 23 --target-sdk-version 29 \
  -J "$OUT/gen" --output-text-symbols "$OUT" -F "$OUT/resources.ap_" 2>&1 | grep -v 'warning: string .* has no default translation' | head -${AAPT_LOG_LINES:-60}
test "${PIPESTATUS[0]}" = 0
# one resource table: the SDK's R carries every symbol (the game shell's R.java is committed, its ids pinned by public.xml)
python3 buildtools/r_gen.py "$OUT/R.txt" online.drasavel.sdk "$GEN" "${PKGS[@]}"
echo "aapt OK: apk $(stat -c %s "$OUT/resources.ap_") bytes"
