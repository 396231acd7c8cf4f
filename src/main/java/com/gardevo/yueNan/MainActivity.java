package com.gardevo.yueNan;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.bratevio.yuenan1.R;

import online.drasavel.sdk.data.model.UserModel;
import online.drasavel.sdk.ui.SDKManager;

/**
 * The game: its page in a WebView, whose script reaches the SDK through GameInterface (as
 * window.android). The SDK login starts with the game; its user's id is the uid the page logs in
 * with.
 */
public class MainActivity extends AppCompatActivity {
    /** Set once the page reports its login (JsLoginIn). */
    public boolean isdenglu = false;
    /** The SDK user's id, once the SDK login has given one. */
    public String uid = "";
    /** True when the SDK had a stored session to log in with. */
    public boolean isAutoLogin = false;

    private WebView webView;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SDKManager.INSTANCE.initSDK(getApplication());
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new GameInterface(), "android");
        GameAdaptor.getInstance().init(this, webView);
        webView.loadUrl(getResources().getStringArray(R.array.urls)[0]);

        isAutoLogin = !SDKManager.INSTANCE.getAccessToken().isEmpty();
        SDKManager.INSTANCE.login(this, new SDKManager.AuthCallback() {
            @Override
            public void onLoginSuccess(UserModel user) {
                uid = user.getUserId();
                GameAdaptor.getInstance().evaluateJavascript("javascript:gameLoginIn('" + uid + "')");
            }

            @Override
            public void onLoginFail(String e) {
            }

            @Override
            public void onLogoutResult(boolean result) {
            }
        });
    }

    public void reload() {
        webView.reload();
    }
}
