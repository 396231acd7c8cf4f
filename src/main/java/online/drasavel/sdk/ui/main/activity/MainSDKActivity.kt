package online.drasavel.sdk.ui.main.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater

import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment

import online.drasavel.sdk.R
import online.drasavel.sdk.data.model.ConfigModel
import online.drasavel.sdk.data.model.EventBusModel
import online.drasavel.sdk.data.network.utils_network.Resource
import online.drasavel.sdk.data.network.utils_network.getResponse
import online.drasavel.sdk.databinding.ActivityMainSdkBinding
import online.drasavel.sdk.ui.base.BaseActivitySDK
import online.drasavel.sdk.ui.newConfigRequest
import online.drasavel.sdk.ui.main.fragment.main.EventDetailSDKFragment
import online.drasavel.sdk.ui.main.fragment.main.EventSDKFragment
import online.drasavel.sdk.ui.main.fragment.main.ForgotPasswordSDKFragment
import online.drasavel.sdk.ui.main.fragment.main.LoginAccountSDKFragment
import online.drasavel.sdk.ui.main.fragment.main.LoginSDKFragment
import online.drasavel.sdk.ui.main.fragment.main.RegisterSDKFragment
import online.drasavel.sdk.ui.main.fragment.main.SyncAccountSDKFragment
import online.drasavel.sdk.ui.view_model.GetConfigVM
import online.drasavel.sdk.utils.ConstantSDK.KeyIntent
import online.drasavel.sdk.utils.ConstantSDK.KeyScreen
import online.drasavel.sdk.utils.ConstantSDK.TypeEvent
import online.drasavel.sdk.utils.ConstantSDK
import online.drasavel.sdk.utils.toast

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Hosts the SDK's account and event screens, one over another: the first is the one the start key
 * names; Back closes the top one, and the last one closes the activity.
 */
class MainSDKActivity : BaseActivitySDK<ActivityMainSdkBinding>() {

    override val bindingInflater: (LayoutInflater) -> ActivityMainSdkBinding
        get() = ActivityMainSdkBinding::inflate

    private val configVM: GetConfigVM by viewModel()
    private var typeGetConfig = ""
    private var isRefreshUserPayment = false
    private var isRefreshUserEvent = false

    override fun initValue(savedInstanceState: Bundle?, intent: Intent?) {
        super.initValue(savedInstanceState, intent)
        isRefreshUserPayment = intent?.getBooleanExtra(KeyIntent.keyIsRefreshUserPayment, false) ?: false
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = closeScreen()
        })
        configVM.response.observe(this) { resource ->
            when (resource.status) {
                Resource.LOADING -> showLoading()
                Resource.SUCCESS -> {
                    hideLoading()
                    resource.getResponse({ response ->
                        userManager.storeConfig(response.data)
                        config = response.data
                        if (response.data.dataWeb.isNotEmpty() || response.data.linkWeb.isNotEmpty()) {
                            BannerSDKActivity.startBannerSDKActivityGetConfig(this, ConstantSDK.DataType.CONFIG)
                        } else {
                            setConfigToScreen(response.data)
                        }
                    }, {
                        setConfigToScreen(null)
                    })
                }
                Resource.ERROR -> {
                    hideLoading()
                    toast(resource.message)
                    setConfigToScreen(null)
                }
            }
        }
        if (savedInstanceState == null) openScreen(intent?.getStringExtra(KeyIntent.keyScreenAction) ?: KeyScreen.keyScreenLogin)
        // A first start has no config yet: the screen gets it as soon as it arrives.
        if (config == null) getConfigApp("type-get-config-init")
    }

    fun getIsRefreshUserPayment() = isRefreshUserPayment

    fun getIsRefreshUserEvent() = isRefreshUserEvent

    fun openScreen(key: String, url: String = "") {
        val fragment: Fragment = when (key) {
            KeyScreen.keyScreenLogin -> LoginSDKFragment.newInstance()
            KeyScreen.keyScreenLoginAccount -> LoginAccountSDKFragment.newInstance()
            KeyScreen.keyScreenRegister -> RegisterSDKFragment.newInstance()
            KeyScreen.keyScreenForgotPassword -> ForgotPasswordSDKFragment.newInstance()
            KeyScreen.keyScreenSyncAccount -> SyncAccountSDKFragment.newInstance()
            KeyScreen.keyScreenEvent -> EventSDKFragment.newInstance()
            KeyScreen.keyScreenEventDetail -> EventDetailSDKFragment.newInstance(url)
            else -> {
                toast(getString(R.string.unspecified_request))
                if (currentScreen() == null) finish()
                return
            }
        }
        val transaction = supportFragmentManager.beginTransaction()
        currentScreen()?.let { transaction.hide(it) }
        transaction.add(R.id.frmContainer, fragment, key).addToBackStack(key).commit()
    }

    fun closeScreen() {
        if (supportFragmentManager.backStackEntryCount > 1) supportFragmentManager.popBackStack() else finish()
    }

    fun currentScreen(): Fragment? = supportFragmentManager.fragments.lastOrNull { it.id == R.id.frmContainer && !it.isHidden }

    /**
     * Fetches the config; when it arrives the open screen's setConfigApp gets it with typeGetConfig,
     * so the step that asked for it goes on.
     */
    fun getConfigApp(typeGetConfig: String) {
        this.typeGetConfig = typeGetConfig
        configVM.callAPI(newConfigRequest(this))
    }

    private fun setConfigToScreen(config: ConfigModel?) {
        when (val screen = currentScreen()) {
            is LoginSDKFragment -> screen.setConfigApp(config, typeGetConfig)
            is LoginAccountSDKFragment -> screen.setConfigApp(config, typeGetConfig)
            is RegisterSDKFragment -> screen.setConfigApp(config, typeGetConfig)
            is SyncAccountSDKFragment -> screen.setConfigApp(config, typeGetConfig)
        }
    }

    /**
     * The config banner was closed (or failed, and the config was cleared).
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: EventBusModel) {
        if (event.typeEvent == TypeEvent.GET_DATA_CONFIG) {
            config = userManager.config
            setConfigToScreen(config)
        }
    }

    /**
     * The payment screen asked for a new login: the payment goes on with the new token.
     */
    fun setResultRefreshAccessTokenPayment() {
        setResult(Activity.RESULT_OK, Intent().putExtra(KeyIntent.keyIsRefreshUserPayment, true))
        finish()
    }

    /**
     * The event screen's token expired: login opens over it, and closes back to it once done.
     */
    fun refreshUserForEvent() {
        isRefreshUserEvent = true
        openScreen(KeyScreen.keyScreenLogin)
    }

    fun setResultRefreshAccessTokenEvent() {
        isRefreshUserEvent = false
        supportFragmentManager.popBackStack(KeyScreen.keyScreenLogin, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE)
        supportFragmentManager.executePendingTransactions()
        (currentScreen() as? EventSDKFragment)?.loadButtons()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        supportFragmentManager.fragments.filterIsInstance<LoginSDKFragment>().forEach { it.handleResult(requestCode, resultCode, data) }
    }

    override fun onStart() {
        super.onStart()
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    companion object {
        fun startMainSDKActivity(context: Context, key: String, forResult: Boolean = false) {
            val intent = Intent(context, MainSDKActivity::class.java).putExtra(KeyIntent.keyScreenAction, key)
            if (forResult && context is Activity) {
                intent.putExtra(KeyIntent.keyIsRefreshUserPayment, true)
                @Suppress("DEPRECATION")
                context.startActivityForResult(intent, PaymentSDKActivity.REQUEST_CODE_REFRESH_ACCESS_TOKEN)
            } else {
                if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
        }
    }
}
