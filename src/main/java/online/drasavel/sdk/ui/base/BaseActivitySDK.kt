package online.drasavel.sdk.ui.base

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBinding

import online.drasavel.sdk.data.manager.AnalyticsAppManagerSDK
import online.drasavel.sdk.data.manager.UserManagerSDK
import online.drasavel.sdk.data.model.ConfigModel
import online.drasavel.sdk.utils.getMyDeviceId
import online.drasavel.sdk.utils.showLoadingDialog

/**
 * The SDK's activities: subclasses supply bindingInflater and do their setup in initValue, which
 * runs once the content view is set.
 */
abstract class BaseActivitySDK<VB : ViewBinding> : AppCompatActivity() {

    abstract val bindingInflater: (LayoutInflater) -> VB

    private var _binding: VB? = null
    val binding: VB get() = requireNotNull(_binding)

    lateinit var userManager: UserManagerSDK
    lateinit var analyticsAppManager: AnalyticsAppManagerSDK

    /**
     * The config this screen works with; it starts as the stored one.
     */
    var config: ConfigModel? = null

    private var loading: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        userManager = UserManagerSDK(this)
        analyticsAppManager = AnalyticsAppManagerSDK(this, getMyDeviceId())
        config = userManager.config
        _binding = bindingInflater(layoutInflater)
        setContentView(binding.root)
        initValue(savedInstanceState, intent)
    }

    open fun initValue(savedInstanceState: Bundle?, intent: Intent?) {}

    fun showLoading() {
        if (loading?.isShowing == true || isFinishing) return
        loading = showLoadingDialog(this)
    }

    fun hideLoading() {
        loading?.takeIf { it.isShowing }?.dismiss()
    }

    fun hideKeyboard() {
        currentFocus?.let {
            (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    override fun onDestroy() {
        hideLoading()
        super.onDestroy()
    }
}
