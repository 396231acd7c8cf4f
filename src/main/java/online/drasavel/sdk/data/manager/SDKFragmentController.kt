/*
 * Runs a two-step payment flow in the host activity's fragment container. setData stores the
 * transaction and shows MtSDKFragment. Its MT_RESULT either replaces it with SDKFragment for the
 * returned payment URL or ends the flow as a failure. SDKFragment reports back through
 * FRAGMENT_SDK_RESULT, and deep links passed to handleIntent are forwarded to any SDKFragment on
 * the back stack. Final outcomes reach EventFragment through delayed posts on the shared handler,
 * so onDestroy clears any that are still pending.
 */
package online.drasavel.sdk.data.manager

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import online.drasavel.sdk.R
import online.drasavel.sdk.data.model.TransactionModel
import online.drasavel.sdk.ui.SDKManager
import online.drasavel.sdk.ui.main.fragment.main.MtSDKFragment
import online.drasavel.sdk.ui.main.fragment.main.SDKFragment

class SDKFragmentController(
    private val activity: AppCompatActivity,
    private val handler: Handler,
    private val listener: EventFragment
) {
    /**
     * Tracks the top fragment; openFragment resets it, and it is refreshed from the top back stack
     * entry's name whenever the stack changes.
     */
    private var fragmentCurrent: Fragment? = null

    private var transactionData: TransactionModel = TransactionModel()
    private var paymentUrl: String = ""
    private var amount: Long = 0
    init {
        // Keeps fragmentCurrent in step with pushes and pops made anywhere, not only through this
        // controller.
        activity.supportFragmentManager.addOnBackStackChangedListener {
            updateFragmentCurrent()
        }
        //get message fragment
        initFragmentResultListener()
    }

    private fun initFragmentResultListener() {
        // Both listeners are tied to the activity's lifecycle, so a result sent while it is
        // stopped is held until it starts again.
        activity.supportFragmentManager.setFragmentResultListener(
            "MT_RESULT",
            activity
        ) { _: String, bundle: Bundle ->
            val isSuccess = bundle.getBoolean("keyIsSuccess", false)
            val message =
                bundle.getString("keyMessage", activity.getString(R.string.there_was_an_error))
            // These are kept so that openFragment and onSuccess can read them after this callback
            // returns; a missing keyAm gives 0.
            paymentUrl = bundle.getString("keyStr", "")
            amount = bundle.getLong("keyAm")
            // MtSDKFragment is popped before the next step. For example, isSuccess true with a
            // non-empty keyStr opens SDKFragment, while isSuccess true with an empty keyStr still
            // reports failure with the message.
            closeFragment()
            if (isSuccess && paymentUrl.isNotEmpty()) {
                openFragment("keyFragmentSDK")
            } else handleResult(message = message)
        }

        activity.supportFragmentManager.setFragmentResultListener(
            "FRAGMENT_SDK_RESULT",
            activity
        ) { _: String, bundle: Bundle ->
            val isSuccess = bundle.getBoolean("keyIsSuccess", false)
            val callAgain = bundle.getBoolean("keyIsCallAgain", false)
            val message = bundle.getString("keyMessage", "")
            // Unlike MT_RESULT, this path leaves the back stack untouched.
            handleResult(isSuccess, message, callAgain)
        }
    }

    fun setData(data: TransactionModel) {
        transactionData = data
        // Each call adds another MtSDKFragment on top of anything already shown.
        openFragment("keytMt")
    }

    private fun openFragment(fragment: String) {
        fragmentCurrent = null
        when (fragment) {
            "keytMt" -> {
                fragmentCurrent = MtSDKFragment.newInstance(transactionData)
            }

            "keyFragmentSDK" -> {
                fragmentCurrent = SDKFragment.newInstance(paymentUrl)
            }
        }

        // An unknown key leaves fragmentCurrent null and is reported as a failure instead of
        // committing a transaction.
        if (fragmentCurrent != null) {

            val sharedElement: Map<String, View> = HashMap<String, View>()
            //Request Fragment
            val transaction = activity.supportFragmentManager.beginTransaction()
            transaction.setCustomAnimations(
                R.anim.slide_up,
                R.anim.slide_down,
                R.anim.slide_up,
                R.anim.slide_down
            )

            transaction.add(
                R.id.frmContainer,
                fragmentCurrent!!,
                fragmentCurrent!!.javaClass.simpleName
            )

            // The class's simple name serves as both the fragment tag and the back stack entry
            // name, which lets updateFragmentCurrent and sendResult look fragments up by entry
            // name.
            transaction.addToBackStack(fragmentCurrent!!.javaClass.simpleName)

            // add shared element if exists
            for ((key, value) in sharedElement.entries) {
                ViewCompat.setTransitionName(value, key)
                transaction.addSharedElement(value, key)
            }
            transaction.commit()

        } else {
            val message = activity.getString(R.string.unspecified_request)
            handleResult(message = message)
        }
    }

    private fun updateFragmentCurrent() {
        // When the stack is empty, fragmentCurrent keeps its previous value.
        if (activity.supportFragmentManager.backStackEntryCount > 0) {
            val name: String? = activity.supportFragmentManager
                .getBackStackEntryAt(activity.supportFragmentManager.backStackEntryCount - 1).name
            fragmentCurrent = activity.supportFragmentManager.findFragmentByTag(name)
        }
    }

    private fun handleResult(
        isSuccess: Boolean = false,
        message: String = "",
        callAgain: Boolean = false
    ) {
        // Runs on the handler's looper after 400 ms. On success, amount is whatever the last
        // MT_RESULT stored, or 0 if none arrived.
        handler.postDelayed({
            if (isSuccess) {
                listener.onSuccess(amount)
            } else {
                listener.onFailed(message, callAgain)
            }
        }, 400)
    }

    private fun sendResult(isSuccess: Boolean, message: String = "") {
        // After 1000 ms, walks every back stack entry and passes the outcome to each SDKFragment
        // found by its tag; if none is present, nothing happens.
        handler.postDelayed({
            run {
                if (activity.supportFragmentManager.backStackEntryCount > 0) {
                    for (i in 0 until activity.supportFragmentManager.backStackEntryCount) {
                        val name: String? =
                            activity.supportFragmentManager.getBackStackEntryAt(i).name

                        val fragmentCurrent = activity.supportFragmentManager.findFragmentByTag(name)
                        if (fragmentCurrent is SDKFragment) {
                            fragmentCurrent.handleResultFragment(isSuccess, message)
                        }
                    }
                }
            }
        }, 1000)
    }


    fun handleIntent(intent: Intent?) {
        val data: Uri? = intent?.data
        if (data != null) {
            // Only URIs whose scheme equals SDKManager.packageNameGame are handled. Host
            // p_mm_success maps to success, p_mm_error to failure, and any other host is ignored.
            if (data.scheme == SDKManager.packageNameGame) {
                if (data.host == "p_mm_success") {
                    sendResult(true)
                } else if (data.host == "p_mm_error") {
                    sendResult(false)
                }
            }
        }
    }

    fun closeFragment() {
        // Logic to close the fragment if necessary
        if (activity.supportFragmentManager.backStackEntryCount > 0) {
            // popBackStack is asynchronous, so the entry count has not dropped yet when the caller
            // continues.
            activity.supportFragmentManager.popBackStack()
        }
    }

    fun handleBackPressed() {
        if (activity.supportFragmentManager.backStackEntryCount > 0) {
            // Queues one pop per entry, so three entries give three pops and empty the stack. The
            // cancel message is reported even if the stack was already empty.
            for (i in 1..activity.supportFragmentManager.backStackEntryCount) {
                activity.supportFragmentManager.popBackStack()
            }
        }

        val message = activity.getString(R.string.payment_has_been_canceled)
        handleResult(message = message)
    }

    fun onDestroy() {
        // A null token removes every callback pending on this handler, including delayed results
        // not yet delivered to the listener.
        handler.removeCallbacksAndMessages(null)
    }

    interface EventFragment {
        fun onSuccess(amount: Long)
        /**
         * callAgain defaults to false for callers that leave it out.
         */
        fun onFailed(message: String, callAgain: Boolean = false)

    }
}
