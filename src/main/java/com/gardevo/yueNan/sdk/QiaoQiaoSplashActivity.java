package com.gardevo.yueNan.sdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.bratevio.yuenan1.R;

/**
 * Shows the splash for a moment, then hands over to onQiaoQiaoSplashEnd, which the game's own
 * launcher activity overrides.
 */
public class QiaoQiaoSplashActivity extends AppCompatActivity {
    public static final long SPLASH_MILLIS = 1500;

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_img);
        handler.postDelayed(this::onQiaoQiaoSplashEnd, SPLASH_MILLIS);
    }

    public void onQiaoQiaoSplashEnd() {
        finish();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
