/*
 * Handles a notification tap whose intent carries a JSON payload under "DataNotification". The
 * payload is decoded into NotificationModel, and its flags choose one of three outcomes: a message
 * dialog, a confirm dialog, or an immediate jump to the host app's launch activity. Both first
 * creation (initValue) and reuse of a running instance (onNewIntent) go through the same handler,
 * so each delivered intent is processed once. An empty payload or a decode failure also falls back
 * to launching the app and finishing. Back presses are swallowed, so the screen is left only
 * through these paths.
 */
package online.drasavel.sdk.ui.main.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import kotlinx.serialization.decodeFromString
import online.drasavel.sdk.data.model.NotificationModel
import online.drasavel.sdk.databinding.ActivityNotificationSdkBinding
import online.drasavel.sdk.ui.base.BaseActivitySDK
import online.drasavel.sdk.utils.AppMessage
import online.drasavel.sdk.utils.checkNull
import online.drasavel.sdk.utils.jsonParser

class NotificationSDKActivity : BaseActivitySDK<ActivityNotificationSdkBinding>() {

    override val bindingInflater: (LayoutInflater) -> ActivityNotificationSdkBinding get() = ActivityNotificationSdkBinding::inflate

    override fun initValue(savedInstanceState: Bundle?, intent: Intent?) {
        super.initValue(savedInstanceState, intent)
        handleActionNotificationFCM(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleActionNotificationFCM(intent)
    }

    private fun handleActionNotificationFCM(intent: Intent?) {
        // An intent without the extra is ignored entirely, so the activity stays open with nothing
        // shown.
        if (intent?.hasExtra("DataNotification") == true) {
            try {
                intent.getStringExtra("DataNotification").checkNull().also { json ->
                    if (json.checkNull().isNotEmpty()) {
                        // Malformed JSON or a mismatched shape throws from kotlinx.serialization,
                        // and the catch below turns that into the launch-and-finish fallback.
                        val data = jsonParser.decodeFromString<NotificationModel>(json)
                        Log.d("[SDK_LOG_DEBUG]", "handleActionNotificationFCM: ${data.title}")

                        // The two flags pick the path. For example, isShowDialog=true with
                        // isDialogMessage=false gives the confirm dialog, and isShowDialog=false
                        // skips dialogs entirely.
                        if (data.isShowDialog) {
                            if (data.isDialogMessage) {
                                AppMessage.ShowMessage(this).apply {
                                    setTitle(data.titleDialog)
                                    setMessage(data.messageDialog)
                                    setListener(object : AppMessage.EventMessage {
                                        override fun onClickConfirm() {
                                            super.onClickConfirm()
                                            // The app is started before finish() so that a screen
                                            // is already opening when this one closes.
                                            startLauncherActivity()
                                            finish()
                                        }

                                        // Cancelling this dialog neither launches the app nor
                                        // finishes, so the activity stays in front.
                                        override fun onClickCancel() {
                                            super.onClickCancel()
                                        }
                                    })
                                    show()
                                }
                            } else {
                                AppMessage.ShowMessageConfirm(this).apply {
                                    setTitle(data.titleDialog)
                                    setMessage(data.messageDialog)
                                    setListener(object : AppMessage.EventMessage {
                                        override fun onClickConfirm() {
                                            super.onClickConfirm()
                                            startLauncherActivity()
                                            finish()
                                        }

                                        // In the confirm dialog both buttons lead to the same
                                        // launch-and-finish result.
                                        override fun onClickCancel() {
                                            super.onClickCancel()
                                            startLauncherActivity()
                                            finish()
                                        }
                                    })
                                    show()
                                }
                            }
                        } else {
                            startLauncherActivity()
                            finish()
                        }
                    } else {
                        Log.d("[SDK_LOG_ERROR]", "Notification Data is empty")
                        startLauncherActivity()
                        finish()
                    }
                }
            } catch (e: Exception) {
                Log.d("[SDK_LOG_ERROR]", e.message.checkNull())
                startLauncherActivity()
                finish()
            }
        }
    }

    /**
     * Any exception from the launch is discarded, so callers still reach finish() even when
     * nothing could be started.
     */
    fun startLauncherActivity() {
        try {
            // The own package name is used, so this opens the host application's launcher entry
            // rather than another app.
            startActivity(packageManager.getLaunchIntentForPackage(this@NotificationSDKActivity.packageName))
        } catch (_: Exception) {
        }
    }

    /**
     * super is not called, so the system back gesture does not close this activity.
     */
    override fun onBackPressed() {
        // Back navigation is disabled on this screen
    }
}
