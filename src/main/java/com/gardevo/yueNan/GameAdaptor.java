/*
 * Connects a game page in a WebView to the host activity and to an account and payment SDK. The
 * page calls the Js* methods, and each one posts its work to the UI thread with runOnUiThread.
 * That work reads JSON payloads, calls SDKManager, and answers the page by running snippets such
 * as gameLoginIn, gameLoginStatus and gameExit through evaluateJavascript. State is shared through
 * the single instance from getInstance: it holds the activity and WebView passed to init, and it
 * uses the activity's uid, isdenglu and isAutoLogin fields. init must run on that shared instance
 * before any Js* call, because every Js* method dereferences activity.
 */
package com.gardevo.yueNan;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.Calendar;

import online.drasavel.sdk.data.model.ChargeToGameResultModel;
import online.drasavel.sdk.data.model.UserModel;
import online.drasavel.sdk.ui.SDKManager;

import org.json.JSONException;
import org.json.JSONObject;

public class GameAdaptor {
    /**
     * Host activity. Besides posting to the UI thread, its uid, isdenglu and isAutoLogin fields
     * and its reload() method carry the login state.
     */
    private MainActivity activity;
    private WebView webView;
    private static String TAG = "GameAdaptor";
    /**
     * Shared instance; it stays null until the first getInstance call.
     */
    private static GameAdaptor instance = null;
    /**
     * Creates the instance on first use and returns the same object on every later call.
     */
    public static GameAdaptor getInstance(){
        if( null == instance){
            instance = new GameAdaptor();
        }
        return instance;
    }

    /**
     * Leaves activity and webView null. An object built here directly is not the one that
     * getInstance returns or that GameInterface forwards to.
     */
    public GameAdaptor(){

    }
    /**
     * Stores the activity and WebView that every later call uses; JsExit clears both fields again.
     */
    public void init(MainActivity activity,WebView webView){
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * Reads the current time once from Calendar and puts that same millisecond value in the
     * app_id, access_token and ts parameters. For example, a clock reading of 1000 ms gives
     * app_id=1000&access_token=1000&ts=1000.
     */
    public String getSdkOpenUrl(){
        Calendar now = Calendar.getInstance();
        String str;
        str="https://pubapi.studio.example/openapi.php?mod=lianyun&op=verify_user&app_id="+now.getTimeInMillis();
        str+="&access_token="+now.getTimeInMillis();
        str+="&ts="+now.getTimeInMillis();
        return str;
    }

    /**
     * Runs a script in the page and logs whatever value it returns. When webView is null, because
     * init never ran or JsExit cleared it, the call only logs. WebView must be driven from the UI
     * thread, which is why the callers move there first.
     */
    public void evaluateJavascript(final String script) {
        Log.i(TAG,"evaluateJavascript:"+script);
        if( null != webView){
            webView.evaluateJavascript(script, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    Log.e(TAG, "onReceiveValue: " + s);
                }
            });
        }
    }

    /**
     * Marks the user as logged in. It reports status 1 to the page, sets the isdenglu flag that
     * JsLoginPage reads, and asks the SDK to show its login-success popup. The data argument is
     * not read.
     */
    public void JsLoginIn(final String data){
        activity.runOnUiThread(new Runnable() {
            public void run() {
                GameAdaptor.this.setLoginStatus(1);
                activity.isdenglu = true;
                SDKManager.INSTANCE.setShowPopupLoginSuccess(true);
            }
        });
    }

    public void JsLoginPage(){
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Not yet logged in: if the activity already holds a uid, the page gets status 1
                // and that uid through gameLoginIn. An empty uid sends nothing; a null uid passes
                // this test and is sent as the text null.
                if ( !activity.isdenglu){
                    if (!"".equals(activity.uid)) {
                        GameAdaptor.this.setLoginStatus(1);
                        GameAdaptor.this.evaluateJavascript("javascript:gameLoginIn('"+activity.uid+"')");
                    }
                } else {
                    // Already logged in: the page gets status 1 when auto-login is on and 0
                    // otherwise.
                    if( !activity.isAutoLogin){
                        setLoginStatus(0);
                    } else {
                        setLoginStatus(1);
                    }
                }
            }
        });
    }

    /**
     * Sends the type quoted as a string, so 1 becomes gameLoginStatus('1'). Off the main looper,
     * it re-posts itself to the UI thread and repeats the check there, so the WebView is touched
     * only on the UI thread.
     */
    private void setLoginStatus(final int type) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            evaluateJavascript("javascript:gameLoginStatus('" + type + "')");
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GameAdaptor.this.setLoginStatus(type);
                }
            });
        }
    }

    /**
     * Logs the user out through the SDK. The false argument is passed unchanged to
     * SDKManager.logout, and the callbacks handle the rest.
     */
    public void JsLoginOut(){

        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                // Reports status 1 to the page before the SDK logout starts.
                setLoginStatus(1);
                SDKManager.INSTANCE.logout(activity, false, new SDKManager.AuthCallback() {
                    @Override
                    public void onLoginSuccess(UserModel userModel) {
                        // A login that follows the logout replaces the activity's uid, so a later
                        // JsLoginPage hands over the new id. The page also receives the new id at
                        // once through gameLoginIn.
                        String uid = userModel.getUserId();
                        activity.uid = uid;
                        evaluateJavascript("javascript:gameLoginIn('"+uid+"')");
                    }

                    @Override
                    public void onLoginFail(String s) {

                    }

                    @Override
                    public void onLogoutResult(boolean b) {
                        // Reloads the activity after any logout result, then passes the result
                        // flag on to setCallLoginWhenLogout.
                        activity.reload();
                        SDKManager.INSTANCE.setCallLoginWhenLogout(b);
                    }
                });
            }
        });

    }

    /**
     * Reads seven role fields. getString throws when a key is missing, and the outer catch prints
     * that exception.
     */
    public void JsReportLoginPage(final String strJson) {
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    JSONObject o = new JSONObject(strJson);
                    String type = o.getString("type");
                    String serverId = o.getString("serverId");
                    String serverName = o.getString("serverName");
                    String roleId = o.getString("roleId");
                    String roleName = o.getString("roleName");
                    String roleLevel = o.getString("roleLevel");
                    String payLevel = o.getString("payLevel");


                    JSONObject params = new JSONObject();
                    try {
                        params.put("type", type);
                        params.put("serverId", serverId);
                        params.put("serverName", serverName);
                        params.put("roleId", roleId);
                        params.put("roleName", roleName);
                        params.put("roleLevel", roleLevel);
                        params.put("payLevel",payLevel);
                        params.put("extension", "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Hands the URL to another app through an implicit VIEW intent.
     */
    public void JsOpenWeb(final String url){
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Intent intent= new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    Uri content_url = Uri.parse(url);
                    String scheme = content_url.getScheme();
                    // Only http and https pass. Any other scheme, or a URL with no scheme
                    // (getScheme gives null, so both tests fail), is logged and dropped.
                    if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                        Log.e(TAG, "JsOpenWeb unsupported url:" + url);
                        return;
                    }
                    intent.setData(content_url);
                    // The BROWSABLE category plus the cleared component and selector keep this an
                    // implicit browsable VIEW intent, so it resolves to apps that handle web
                    // links.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    // A failure in startActivity, such as no app able to open the URL, ends here
                    // and is only printed.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Asks the page to run gameExit(). The runnable already runs on the UI thread, so the looper
     * check takes the first branch.
     */
    public void JsPreorderPay(){
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    GameAdaptor.this.evaluateJavascript("javascript:gameExit()");
                } else {
                    GameAdaptor.this.activity.runOnUiThread(new Runnable() {
                        public void run() {
                            GameAdaptor.this.GameExit();
                        }
                    });
                }

            }
        });
    }
    /**
     * Starts an SDK payment from a JSON order sent by the page.
     */
    public void JsPay(final String payJson){
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    JSONObject o = new JSONObject(payJson);
                    // cost, goodsName and serverName are read only so that a missing key throws
                    // JSONException and stops the payment before the SDK is called. The role id
                    // key is spelled roleID here, unlike roleId in the other payloads.
                    o.getString("cost");
                    String productId = o.getString("productId");
                    o.getString("goodsName");
                    String serverId = o.getString("serverId");
                    o.getString("serverName");
                    String roleId = o.getString("roleID");
                    String roleName = o.getString("roleName");
                    String level = o.getString("roleLevel");
                    String cpOrderId = o.getString("cpOrder");

                    String ext;
                    try {
                        // java.util.Base64 exists only from API 26 (O), so the encoder is created
                        // and used only under that same version check.
                        Base64.Encoder encoder = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            encoder = Base64.getEncoder();
                        }

                        // Values are quoted as JSON strings. For example, 7, Ann and 3 give
                        // {"roleID":"7","roleName":"Ann","roleLevel":"3"}.
                        StringBuilder cpInfo = new StringBuilder("");
                        {   // 组织cp自己的数据
                            cpInfo.append("{");
                            cpInfo.append("\"").append("roleID").append("\"").append(":").append(JSONObject.quote(roleId)).append(",");
                            cpInfo.append("\"").append("roleName").append("\"").append(":").append(JSONObject.quote(roleName)).append(",");
                            cpInfo.append("\"").append("roleLevel").append("\"").append(":").append(JSONObject.quote(level));
                            cpInfo.append("}");
                        }
                        String cpInfoStr = cpInfo.toString();
                        // base64编码cpInfo，低版本系统传空串
                        byte[] bytes = (cpInfoStr).getBytes("UTF-8");
                        // Below API 26, ext stays empty and the role data is not sent.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            ext = encoder.encodeToString(bytes);
                        } else {
                            ext = "";
                        }
                    } catch (UnsupportedEncodingException e) {
                        // Java guarantees UTF-8 support, so this rethrow is not expected to run.
                        throw new RuntimeException(e);
                    }

                    // The SDK receives productId, cpOrder, serverId and the Base64 ext. Its
                    // callbacks only set whether the payment-success popup is shown.
                    SDKManager.INSTANCE.payment(activity, productId,
                            cpOrderId, serverId, ext,
                            new SDKManager.PaymentCallback() {
                        @Override
                        public void onPaymentSuccess(ChargeToGameResultModel chargeToGameResultModel) {
                            SDKManager.INSTANCE.setShowPopupPaymentSuccess(true);
                        }

                        @Override
                        public void onPaymentFail(String s) {
                            SDKManager.INSTANCE.setShowPopupPaymentSuccess(false);
                        }
                    });
                } catch (JSONException e) {
                    // Malformed JSON or any missing key logs the raw payload, and no payment
                    // starts.
                    e.printStackTrace();
                    Log.e(TAG, "JsPay data error:"+payJson);
                }
            }
        });
    }

    public void JsClearCache(){
        this.activity.runOnUiThread(new Runnable() {
            public void run() {

            }
        });
    }
    /**
     * Posts to the UI thread and then calls JsLoginOut, which posts again, so the logout runs one
     * turn of the UI queue later.
     */
    public void JsSwitchUser(){
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                GameAdaptor.getInstance().JsLoginOut();
            }
        });
    }
    public void JsOther(final String data){
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
            }
        });
    }
    /**
     * Only checks that serverId and roleId are present. Malformed input or a missing key is logged
     * together with the raw JSON.
     */
    public void JsBookYaoQing(final String jsonStr){ //预约邀请
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    JSONObject object = new JSONObject(jsonStr);
                    object.getString("serverId");
                    object.getString("roleId");

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "JsBookYaoQing data error:"+jsonStr);
                }
            }
        });
    }
    /**
     * Only checks that a url key is present; errors are logged with the raw JSON.
     */
    public void JsFengXiang(final String jsonStr){ //分享
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    JSONObject object = new JSONObject(jsonStr);
                    object.getString("url");

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "JsFengXiang data error:"+jsonStr);
                }
            }
        });
    }
    /**
     * Same check as JsFengXiang: only a url key is required.
     */
    public  void JsLineYaoQing(final String jsonStr){ //链接邀请
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    JSONObject object = new JSONObject(jsonStr);
                    object.getString("url");

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "JsLineYaoQing data error:"+jsonStr);
                }
            }
        });
    }
    /**
     * Only requires the area and phone keys.
     */
    public  void JsYanZhengMa(final String jsonStr){ //验证码
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    JSONObject object = new JSONObject(jsonStr);
                    object.getString("area");
                    object.getString("phone");

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "JsYanZhengMa data error:"+jsonStr);
                }
            }
        });
    }
    /**
     * Only requires the area, phone and code keys.
     */
    public void JsShouJiBangDing(final String jsonStr){ //手机绑定
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    JSONObject object = new JSONObject(jsonStr);
                    object.getString("area");
                    object.getString("phone");
                    object.getString("code");

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "JsShouJiBangDing data error:"+jsonStr);
                }
            }
        });
    }
    public  void JsYongHuZhongXin(){ //用户中心
        this.activity.runOnUiThread(new Runnable() {
            public void run() {

            }
        });
    }
    public  void JsKeFu(){
        this.activity.runOnUiThread(new Runnable() {
            public void run() {

            }
        });
    }
    /**
     * Opens the SDK feedback screen. Its result is ignored, and any exception is printed and
     * logged.
     */
    public void JsFeedbackApp(){ // 意见反馈
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    SDKManager.INSTANCE.feedbackApp(activity, new SDKManager.FeedbackAppCallback() {
                        @Override
                        public void onFeedbackAppResult(boolean b, String s) {

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "JsYongHuZhongXin data error:");
                }
            }
        });
    }

    /**
     * Asks the SDK to show its event popup, passing the activity's base context rather than the
     * activity itself.
     */
    public void JsShowPopupEvent() { //活动弹窗
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    SDKManager.INSTANCE.showPopupEvent(activity.getBaseContext());
                } catch (Exception e){
                    e.printStackTrace();
                    Log.e(TAG, "JsYongHuZhongXin data error:");
                }

            }
        });
    }

    /**
     * Always answers gameShouJiBangDing('0') to the page, without asking the SDK.
     */
    public void JsIsShouJiBangDing(){ //绑定手机状态

        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                GameAdaptor.this.evaluateJavascript("javascript:gameShouJiBangDing('0')");
            }
        });
    }

    /**
     * Finishes the activity, clears both stored references, then ends the whole process with
     * System.exit(0).
     */
    public void JsExit(){
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                GameAdaptor.this.activity.finish();
                GameAdaptor.this.activity = null;
                GameAdaptor.this.webView = null;
                System.exit(0);
            }
        });
    }

    /**
     * Same thread hop as setLoginStatus: it evaluates gameExit() when on the main looper, and
     * otherwise re-posts itself to the UI thread.
     */
    public void GameExit(){
        if (Looper.myLooper() == Looper.getMainLooper()) {
            evaluateJavascript("javascript:gameExit()");
        } else {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    GameAdaptor.this.GameExit();
                }
            });
        }
    }
}
