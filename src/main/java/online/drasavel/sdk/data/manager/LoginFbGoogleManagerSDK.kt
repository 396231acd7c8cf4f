/*
 * Runs Facebook Login and Google Sign-In for the login screen and reports each outcome through the
 * CallBackLogin it is given. The Facebook callback is registered once in init, so handleLoginFb
 * only starts the flow. Both flows come back as activity results: the host activity must pass them
 * to callbackManager for Facebook and to handleResultGoogle for Google. logout signs out of both
 * providers.
 */
package online.drasavel.sdk.data.manager

import android.app.Activity
import android.content.Intent

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException

import online.drasavel.sdk.R

/**
 * Facebook and Google sign-in for the login screen; each outcome reaches callBack.
 */
class LoginFbGoogleManagerSDK(activity: Activity, private val callBack: CallBackLogin) {

    /**
     * A cancelled Facebook login reaches onCancel. Google has no cancel branch: a cancelled Google
     * sign-in raises ApiException and so reaches onLoginGoogleFailed.
     */
    interface CallBackLogin {
        fun onLoginGoogleSuccess(account: GoogleSignInAccount?)
        fun onLoginGoogleFailed()
        fun onLoginFacebookSuccess(loginResult: LoginResult?)
        fun onCancel()
        fun onLoginFacebookFailed(exception: FacebookException?)
    }

    /**
     * Public so the host can forward activity results to it; without that, the Facebook callback
     * registered in init never runs.
     */
    val callbackManager: CallbackManager = CallbackManager.Factory.create()

    /**
     * Asks for an id token with the web client id, so the signed-in account carries a token the
     * server login can check.
     */
    private val googleClient = GoogleSignIn.getClient(
        activity,
        GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(activity.getString(R.string.default_web_client_id))
            .requestId()
            .build()
    )

    init {
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) = callBack.onLoginFacebookSuccess(result)
            override fun onCancel() = callBack.onCancel()
            override fun onError(error: FacebookException) = callBack.onLoginFacebookFailed(error)
        })
    }

    /**
     * With a null activity nothing starts and no callback is ever made.
     */
    fun handleLoginFb(activity: Activity?) {
        activity?.let { LoginManager.getInstance().logInWithReadPermissions(it, listOf("public_profile")) }
    }

    @Suppress("DEPRECATION")
    fun handleLoginGoogle(activity: Activity?) {
        activity?.startActivityForResult(googleClient.signInIntent, REQUEST_CODE_GOOGLE)
    }

    /**
     * Results with any other request code are ignored, so the host may pass every result here.
     * getResult throws ApiException on failure or cancel, and that is turned into
     * onLoginGoogleFailed.
     */
    fun handleResultGoogle(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_CODE_GOOGLE) return
        try {
            callBack.onLoginGoogleSuccess(GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java))
        } catch (e: ApiException) {
            callBack.onLoginGoogleFailed()
        }
    }

    /**
     * Signs out of both providers, whichever one was used.
     */
    fun logout() {
        LoginManager.getInstance().logOut()
        googleClient.signOut()
    }

    companion object {
        /**
         * handleResultGoogle recognises the Google result only by this code, so it must differ
         * from the other request codes the host activity uses.
         */
        const val REQUEST_CODE_GOOGLE = 9001
    }
}
