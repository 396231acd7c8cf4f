/*
 * Runs after the inherited splash sequence ends: it opens MainActivity and finishes itself, so
 * Back does not return here.
 */
package com.gardevo.yueNan;

import android.content.Intent;

import com.gardevo.yueNan.sdk.QiaoQiaoSplashActivity;

/**
 * 说明：Cp方启动类，引导页结束，进入游戏主界面Activity
 */
public class CpSplashActivity extends QiaoQiaoSplashActivity {
    @Override
    public void onQiaoQiaoSplashEnd() {
        startActivity(new Intent(CpSplashActivity.this, MainActivity.class));
        finish();
    }
}
