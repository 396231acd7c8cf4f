/*
 * Exposes the methods that page JavaScript can call once an instance is added to a WebView as a
 * JavaScript interface; script can reach only the methods marked @JavascriptInterface. Each method
 * logs a tag and forwards to the shared GameAdaptor from getInstance, which does the actual work.
 * WebView calls these methods on its own background thread, not the UI thread, which is why
 * GameAdaptor posts each action back to the UI thread.
 */
package com.gardevo.yueNan;

import android.util.Log;
import android.webkit.JavascriptInterface;

public class GameInterface {
    private static String TAG = "GameInterface";

    @JavascriptInterface
    public void JsLoginPage(){
        Log.i(TAG,"JsLoginPage");
        GameAdaptor.getInstance().JsLoginPage();
    }

    /**
     * Logs the whole payload, as JsPay, JsOpenWeb and JsOther also do; the other methods log only
     * a name.
     */
    @JavascriptInterface
    public void JsLoginIn(final String data){
        Log.i(TAG,"JsLoginIn:"+data);
        GameAdaptor.getInstance().JsLoginIn(data);
    }

    @JavascriptInterface
    public void JsLoginOut(){
        Log.i(TAG,"JsLoginOut");
        GameAdaptor.getInstance().JsLoginOut();
    }

    @JavascriptInterface
    public void JsReportLoginPage(final String data){
        Log.i(TAG,"JsReportLoginPage");
        GameAdaptor.getInstance().JsReportLoginPage(data);
    }

    /**
     * Forwards to GameAdaptor.JsPreorderPay, which sends gameExit() back to the page.
     */
    @JavascriptInterface
    public void JsPreorderPay(){
        Log.i(TAG,"JsPay");
        GameAdaptor.getInstance().JsPreorderPay();
    }

    @JavascriptInterface
    public void JsPay(final String data){
        Log.i(TAG,"JsPay:"+data);
        GameAdaptor.getInstance().JsPay(data);
    }

    @JavascriptInterface
    public void JsOpenWeb(final String url){
        Log.i(TAG,"JsOpenWeb:"+url);
        GameAdaptor.getInstance().JsOpenWeb(url);
    }

    @JavascriptInterface
    public void JsClearCache(){
        Log.i(TAG,"JsClearCache");
        GameAdaptor.getInstance().JsClearCache();
    }

    /**
     * Has the same effect as JsSwitchUser: both forward to GameAdaptor.JsSwitchUser, which logs
     * out and then reloads.
     */
    @JavascriptInterface
    public void JsReload(){
        Log.i(TAG,"JsReload");
        GameAdaptor.getInstance().JsSwitchUser();
    }

    @JavascriptInterface
    public void JsSwitchUser(){
        Log.i(TAG,"JsReload");
        GameAdaptor.getInstance().JsSwitchUser();
    }
    @JavascriptInterface
    public void JsBookYaoQing(final String data){
        Log.i(TAG,"JsBookYaoQing");
        GameAdaptor.getInstance().JsBookYaoQing(data);
    }

    @JavascriptInterface
    public void JsFengXiang(final String data){
        Log.i(TAG,"JsFengXiang");
        GameAdaptor.getInstance().JsFengXiang(data);
    }

    @JavascriptInterface
    public void JsLineYaoQing(final String data){
        Log.i(TAG,"JsLineYaoQing");
        GameAdaptor.getInstance().JsLineYaoQing(data);
    }

    @JavascriptInterface
    public void JsYanZhengMa(final String data){
        Log.i(TAG,"JsYanZhengMa");
        GameAdaptor.getInstance().JsYanZhengMa(data);
    }

    @JavascriptInterface
    public void JsShouJiBangDing(final String data){
        Log.i(TAG,"JsShouJiBangDing");
        GameAdaptor.getInstance().JsShouJiBangDing(data);
    }

    @JavascriptInterface
    public void JsYongHuZhongXin(){
        Log.i(TAG,"JsYongHuZhongXin");
        GameAdaptor.getInstance().JsYongHuZhongXin();
    }

    @JavascriptInterface
    public void JsKeFu(){
        Log.i(TAG,"JsKeFu");
        GameAdaptor.getInstance().JsKeFu();
    }

    /**
     * All these methods return void, so the page gets its answer later through a callback such as
     * gameShouJiBangDing, not as a return value.
     */
    @JavascriptInterface
    public void JsIsShouJiBangDing(){
        Log.i(TAG,"JsKeFu");
        GameAdaptor.getInstance().JsIsShouJiBangDing();
    }

    @JavascriptInterface
    public void JsFeedbackApp(){
        Log.i(TAG, "backApp");
        GameAdaptor.getInstance().JsFeedbackApp();
    }

    @JavascriptInterface
    public void JsShowPopupEvent() {
        Log.i(TAG, "ShowPopup");
        GameAdaptor.getInstance().JsShowPopupEvent();
    }

    /**
     * Ends the whole process through GameAdaptor.JsExit, after the activity is finished.
     */
    @JavascriptInterface
    public void JsExit(){
        Log.i(TAG,"JsExit");
        GameAdaptor.getInstance().JsExit();
    }

    @JavascriptInterface
    public void JsOther(final String data){
        Log.i(TAG,"JsOther:"+data);
        GameAdaptor.getInstance().JsOther(data);
    }

}
