#!/bin/bash
# Pre-build step (run before `mvn test`): AAR classes onto the class path, resources, R, ViewBinding, JNI lib.
# needs: apt-get install aapt android-framework-res gcc ; JDK 17 (for jni.h) ; python3
set -euo pipefail
cd "$(dirname "$0")/.."
T=buildtools
# sources to compile: src/main/java less the pom's LEAVE-OUT list
rm -rf target/src-main; mkdir -p target; cp -r src/main/java target/src-main
sed -n '/LEAVE-OUT-BEGIN/,/LEAVE-OUT-END/p' pom.xml | { grep -oE '[A-Za-z0-9_/.]+\.(kt|java)' || true; } | while read -r f; do rm -f "target/src-main/$f"; done
python3 $T/aar_prep.py                     # target/aar/aar-classes.jar, target/aar/res/*, target/aar/aars.tsv
mkdir -p target/fw
FW=/usr/share/android-framework-res/framework-res.apk
if [ ! -s target/fw/api29-attrs.txt ]; then
  aapt dump resources "$FW" 2>/dev/null | grep -oE 'spec resource 0x[0-9a-f]+ android:attr/[A-Za-z0-9_]+' \
    | sed 's#.*android:attr/##' | sort -u > target/fw/api29-attrs.txt
fi
if [ ! -s target/fw/api35-attr-ids.tsv ]; then
  AA=$(ls ~/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar)
  javap -classpath "$AA" -constants 'android.R$attr' | grep -oE 'int [A-Za-z0-9_]+ = [0-9-]+' \
    | awk '{printf "%s\t0x%08x\n", $2, $4}' > target/fw/api35-attr-ids.tsv
fi
$T/aapt.sh                                 # target/aapt/resources.ap_, target/generated-sources/aapt/**/R.java
python3 $T/vb_gen.py src/main/res online.drasavel.sdk target/generated-sources/viewbinding
JH=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
mkdir -p target/native
gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -DSDK_SECRET_KEY="\"$(head -1 src/main/cpp/secret.key)\"" \
  -o target/native/libsdk.so src/main/cpp/sdk.c
echo "prepare.sh done"
