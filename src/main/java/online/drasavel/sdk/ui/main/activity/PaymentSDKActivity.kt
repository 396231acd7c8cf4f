/*
 * Runs one in-app payment from launch to result. It reads the package, order and server ids it was
 * started with, makes sure the SDK config is present, connects Google Play Billing, checks the
 * access token, asks the backend to define the package and create a transaction, and then either
 * launches a Play purchase or hands the transaction to a fragment controller for direct top-up
 * methods. Each backend call goes through a view model, and that view model's LiveData observer
 * starts the next step. A call made without config fetches config first and stores in
 * typeGetConfig which step to resume. The hasFetchedData flags stop an observer from acting twice,
 * and refreshVM clears them before the chain restarts.
 */
package online.drasavel.sdk.ui.main.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import java.util.Date
import online.drasavel.sdk.R
import online.drasavel.sdk.data.manager.SDKFragmentController
import online.drasavel.sdk.data.manager.SessionDataChargeSDK
import online.drasavel.sdk.data.manager.SessionManagerSDK
import online.drasavel.sdk.data.manager.iap.IAPManager
import online.drasavel.sdk.data.model.ChargeToGameModel
import online.drasavel.sdk.data.model.ChargeToGameResultModel
import online.drasavel.sdk.data.model.DataPaymentModel
import online.drasavel.sdk.data.model.SessionChargeModel
import online.drasavel.sdk.data.model.data_api.DataChargeToGamePostAPI
import online.drasavel.sdk.data.model.data_api.DataConfigPostAPI
import online.drasavel.sdk.data.model.data_api.DataCreateTransPostAPI
import online.drasavel.sdk.data.model.data_api.DataDefinePackagePostAPI
import online.drasavel.sdk.data.model.data_api.DataGetUserByAccessTokenPostAPI
import online.drasavel.sdk.data.network.utils_network.Resource
import online.drasavel.sdk.data.network.utils_network.getResponse
import online.drasavel.sdk.databinding.ActivityPaymentSdkBinding
import online.drasavel.sdk.ui.SDKManager
import online.drasavel.sdk.ui.base.BaseActivitySDK
import online.drasavel.sdk.ui.view_model.GetConfigVM
import online.drasavel.sdk.ui.view_model.payment.GetChargeToGameVM
import online.drasavel.sdk.ui.view_model.payment.GetCreateTransVM
import online.drasavel.sdk.ui.view_model.payment.GetDefinePackageVM
import online.drasavel.sdk.ui.view_model.user.PostGetUserByAccessTokenVM
import online.drasavel.sdk.utils.AdjustUtilsSDK
import online.drasavel.sdk.utils.AppMessage
import online.drasavel.sdk.utils.DateTimeUtilsSDK
import online.drasavel.sdk.utils.HashUtilsSDK
import online.drasavel.sdk.utils.checkNull
import online.drasavel.sdk.utils.getLocalIpAddress
import online.drasavel.sdk.utils.getMyDeviceId
import online.drasavel.sdk.utils.showMessageConfirm
import online.drasavel.sdk.utils.showPopupMessage
import online.drasavel.sdk.utils.toast
import online.drasavel.sdk.utils.internet.NetworkUtils
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Activity behind a single payment. Every normal ending reports to SDKManager.paymentCallback and
 * then finishes the activity.
 */
class PaymentSDKActivity : BaseActivitySDK<ActivityPaymentSdkBinding>() {

    companion object {

        /**
         * Request code that onActivityResult matches. A login screen that returns with this code,
         * RESULT_OK and the refresh extra makes the activity check the returning user and restart
         * the chain.
         */
        const val REQUEST_CODE_REFRESH_ACCESS_TOKEN = 2102
        /**
         * Process-wide guard shared by every instance. startPaymentActivity sets it to true, and
         * it is cleared only in onDestroy.
         */
        private var isActivePayment = false

      // Tên (keys) của các thuộc tính nhận (put/get) từ intent:
        const val EXTRA_PACKAGE = "package-id"
        const val EXTRA_ORDER = "order-id"
        const val EXTRA_SERVER = "server-id"
        const val EXTRA_OTHER_DATA = "other-data"

        // Hàm để khởi tạo PaymentSDKActivity
        fun startPaymentActivity(
            context: Context,
            packageId: String,
            orderId: String,
            serverId: String,
            otherData: String? = null
        ) {
            // While a payment screen still exists, a second start request is ignored, and that
            // caller gets no callback for it.
            if (isActivePayment.not()) {
                isActivePayment = true
                val intent = Intent(context, PaymentSDKActivity::class.java)
                // FLAG_ACTIVITY_NEW_TASK: Activity này sẽ chạy trong một task mới.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // These four extras are read back in init under the same keys. otherData may be
                // null here, and init passes every value through checkNull.
                intent.putExtra(EXTRA_PACKAGE, packageId)
                intent.putExtra(EXTRA_ORDER, orderId)
                intent.putExtra(EXTRA_SERVER, serverId)
                intent.putExtra(EXTRA_OTHER_DATA, otherData)
                context.startActivity(intent)
            }
        }

        /**
         * Tags stored in typeGetConfig before config is fetched. The config observer switches on
         * them to resume the waiting step: define package, create transaction, refresh user or IAP
         * setup.
         */
        const val TYPE_GET_CONFIG_PAYMENT = "type-get-config-payment"
        const val TYPE_GET_CONFIG_CREATE_TRANS = "type-get-config-create-trans"
        const val TYPE_GET_CONFIG_REFRESH_USER = "type-get-config-refresh-user"
      const val TYPE_GET_CONFIG_INIT_IAP = "type-get-config-init-iap"
    }

    // Các ViewModel gọi API cho luồng thanh toán
    private val definePackageVM: GetDefinePackageVM by viewModel()
    private val configVM: GetConfigVM by viewModel()
    private val createTransVM: GetCreateTransVM by viewModel()
    private val chargeToGameVM: GetChargeToGameVM by viewModel()
    private val postGetUserByAccessTokenVM: PostGetUserByAccessTokenVM by viewModel()

    /**
     * Tag of the step waiting for config. It holds a single value, so only the most recently
     * requested step is resumed. An empty tag matches no branch, and the config observer then only
     * stores the config.
     */
    private var typeGetConfig: String = ""
    /**
     * Working state of this payment: the launch ids, plus transactionId, productID, accessToken,
     * deviceId and dateTime as later steps fill them in. Each request builder reads from it.
     */
    private var dataPaymentModel = DataPaymentModel()

    /**
     * Main-thread handler shared with the fragment controller and the popups. onDestroy drops all
     * callbacks still queued on it.
     */
    private var handler: Handler = Handler(Looper.getMainLooper())
    /**
     * User id recorded when the user agrees to log in again after the token check fails.
     * onActivityResult compares it with the user who comes back.
     */
    var userIdOld: String = ""
    /**
     * Assigned in initFragment. The createTrans observer, onNewIntent, onBackPressed and onDestroy
     * all use it.
     */
    private lateinit var sdkFragmentController: SDKFragmentController

   // IAP Google Play: Khởi tạo, xử lý giao dịch, truy vấn sản phẩm, và kiểm tra thanh toán
    private lateinit var iAPManager: IAPManager

    override val bindingInflater: (LayoutInflater) -> ActivityPaymentSdkBinding get() = ActivityPaymentSdkBinding::inflate

    /**
     * The order of steps matters. init must run first so that config, deviceId and the intent ids
     * exist before initIAP reads config. initFragment sets up the controller that the createTrans
     * observer later uses to show direct methods.
     */
    override fun initValue(savedInstanceState: Bundle?, intent: Intent?) {
        super.initValue(savedInstanceState, intent)

        // Bước 1. Khởi tạo dữ liệu cho activity này
        init()

        //Bước 2. Khởi tạo các vms cho API
        initAPI()

        //Bước 3: Khởi tạo IAP
        initIAP()

        // Bước 4: Khởi tạo Fragment
        initFragment()

    }

    /**
     * config is copied from userManager and may be null. Each later step then fetches it on demand
     * and resumes through typeGetConfig.
     */
    private fun init() {
        // Lấy config từ user manager
        config = userManager.config

        // Thời gian hiện tại dạng số
        dataPaymentModel.dateTime = DateTimeUtilsSDK.formatTimeToNumber(Date())

        //Lấy deviceId của phiên đăng nhập
        dataPaymentModel.deviceId = this.getMyDeviceId()

        //Lấy accessToken từ phiên đăng nhập
        dataPaymentModel.accessToken = userManager.user?.accessToken

        //Lấy packageId, orderId, serverId, otherData được gửi đến Activity này
        if (intent != null) {
            // Each extra goes through checkNull. A missing extra, such as an absent otherData,
            // therefore gets checkNull's value and not a raw null.
            dataPaymentModel.packageId = intent.getStringExtra(EXTRA_PACKAGE).checkNull()
            dataPaymentModel.orderId = intent.getStringExtra(EXTRA_ORDER).checkNull()
            dataPaymentModel.serverId = intent.getStringExtra(EXTRA_SERVER).checkNull()
            dataPaymentModel.otherData = intent.getStringExtra(EXTRA_OTHER_DATA).checkNull()
        }

    }

    /**
     * Without config, this fetches config tagged INIT_IAP, and the config observer calls initIAP
     * again. With config and a network, it builds IAPManager with the Play key from config and
     * starts the billing connection. The listener's callbacks are how the server chain begins.
     * Without a network, the payment fails at once and iAPManager stays unassigned.
     */
    fun initIAP() {
        val context = baseContext
       config?.let { config ->
           if (NetworkUtils.isNetworkConnected(context)) {
               iAPManager = IAPManager(this@PaymentSDKActivity, config.androidPKey,
                   object : IAPManager.EventIAPManager {
                       override fun onPaymentReady() {
                           // A ready billing connection starts the server chain: refresh user,
                           // then define package, then create transaction.
                           callAPIRefreshUser()
                       }

                       // A completed Play purchase is sent to chargeToGame with its receipt JSON,
                       // Play order id, signature and token. useKul is passed as an empty string
                       // on this path.
                       override fun onPaymentSuccess(purchase: Purchase) {
                           callAPIGetChargeToGame(
                               purchase.originalJson,
                               purchase.orderId.checkNull(),
                               purchase.signature,
                               purchase.purchaseToken,
                               ""
                           )
                       }

                       override fun onPaymentConnectionErrors(responseCode: Int) {
                           // BILLING_UNAVAILABLE does not end the payment. The chain continues
                           // exactly as if billing were ready, so the backend's denyIAP path can
                           // still offer direct methods. Any other code fails with "responseCode:
                           // N" followed directly by the string resource, with no separator. Code
                           // 2, for example, gives "responseCode: 2" plus the text.
                           if (responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                               callAPIRefreshUser()
                           } else {
                               this@PaymentSDKActivity.onPaymentFail("responseCode: $responseCode" + getString(R.string.connection_errors_payment))
                           }
                       }

                       override fun onPaymentFailed(message: String) {
                           this@PaymentSDKActivity.onPaymentFail(message)
                       }
                   }
               ).apply { startConnectionIAP() }
           } else {
               // With config present but no network, the payment ends immediately with the
               // no-internet message.
               onPaymentFail(getString(R.string.not_connect_internet))
           }
       } ?: callAPIGetConfigData(TYPE_GET_CONFIG_INIT_IAP) // Sau khi lấy dữ liệu thành công thì gọi lại
    }

    /**
     * The controller drives the direct top-up screens and reports back through EventFragment. A
     * success becomes a normal payment result. A failure either ends the payment or restarts the
     * whole chain, depending on callAgain.
     */
    private fun initFragment() {
        sdkFragmentController = SDKFragmentController(this, handler, object : SDKFragmentController.EventFragment {
            override fun onSuccess(coin: Long) {
                // The result reuses the launch ids and turns the coin count into the amount. For
                // example, 5000 coins becomes amount 5000.0, which onPaymentSuccess also reports
                // as revenue.
                onPaymentSuccess(
                    ChargeToGameResultModel(
                        orderId = dataPaymentModel.orderId.checkNull(),
                        packageId = dataPaymentModel.packageId.checkNull(),
                        amount = coin.toDouble(),
                        otherData = dataPaymentModel.otherData.checkNull()
                    )
                )
            }

            override fun onFailed(message: String, callAgain: Boolean) {
                if(callAgain){
                    // The flags must be reset before the chain restarts. Otherwise every observer
                    // would still have hasFetchedData set and would ignore the new responses.
                    refreshVM()
                    callAPIRefreshUser()
                } else onPaymentFail(message)
            }
        })
    }

    /**
     * Registers one lifecycle-bound observer per view model. Together they form the chain: user
     * check success calls definePackage, definePackage success calls createTrans, and createTrans
     * success starts a Play purchase or direct methods. The IAP success callback then calls
     * chargeToGame, which ends in onPaymentSuccess. The config observer resumes whichever step was
     * waiting.
     */
    private fun initAPI() {

        // definePackage
        definePackageVM.response.observe(this@PaymentSDKActivity) { resource ->
            if (definePackageVM.hasFetchedData) return@observe // Đã gọi API thành công rồi nên k gọi lại nữa
            // Only SUCCESS and ERROR are handled here. Loading states pass through without showing
            // a spinner.
            when (resource.status) {
                Resource.SUCCESS -> {
                    // getResponse gets one lambda for a usable body and one for a failed body. The
                    // failure lambda ends the payment with resource.message.
                    resource.getResponse(
                        {
                            callAPIGetCreateTrans()
                        },
                        {
                            onPaymentFail(resource.message)
                        }
                    )
                    hideLoading()
                    // The flag is set after either lambda has run. A value that the same LiveData
                    // delivers again therefore does not start createTrans a second time.
                    definePackageVM.hasFetchedData = true
                }

                Resource.ERROR -> {
                    hideLoading()
                    onPaymentFail(resource.message)
                    definePackageVM.hasFetchedData = true
                }

                else -> {

                }
            }
        }

        // createTrans
        createTransVM.response.observe(this@PaymentSDKActivity) { resource ->
            if (createTransVM.hasFetchedData) return@observe // Đã gọi API thành công rồi nên k gọi lại nữa
            when (resource.status) {
                Resource.SUCCESS -> {
                    resource.getResponse(
                        { response ->

                            // Lưu lại transactionId
                            dataPaymentModel.transactionId = response.data.transactionID
                            // response.data.id becomes productID. That same value is the product
                            // passed to callIAP and one of the inputs to the chargeToGame hash.
                            dataPaymentModel.productID = response.data.id

                            // Cập nhật lại accesstoken
                            dataPaymentModel.accessToken = userManager.user?.accessToken.checkNull()

                            //Add SessionCharge vào Session SessionDataChargeSDK
                            SessionDataChargeSDK.getInstance().setSessionDataCharge(SessionChargeModel(
                                packageId = dataPaymentModel.packageId.checkNull(),
                                serverId = dataPaymentModel.serverId.checkNull(),
                                accessToken = dataPaymentModel.accessToken.checkNull(),
                                transactionId = dataPaymentModel.transactionId.checkNull(),
                                productID = dataPaymentModel.productID.checkNull(),
                                otherData = dataPaymentModel.otherData.checkNull(),
                                orderId = dataPaymentModel.orderId.checkNull(),
                            ))
                            
                            // A non-empty denyIAP turns off Play billing for this transaction. If
                            // chDr has non-empty ic, am and mth, the fragment controller takes
                            // over with the direct methods. Otherwise the denyIAP text is shown in
                            // a popup, and dismissing it ends the payment with that same text.
                            if (response.data.denyIAP.checkNull().isNotEmpty()) {
                                // Nếu có chDr hợp lệ thì hiển thị các phương thức nạp trực tiếp
                                val builtSuccessfully = response.data.chDr?.takeIf { chDr ->
                                       chDr.ic.isNotEmpty() &&
                                       chDr.am.isNotEmpty() &&
                                       chDr.mth.isNotEmpty()
                               }?.let {
                                   sdkFragmentController.setData(response.data)
                                   true
                               } ?: false

                                // builtSuccessfully is false when chDr is null or when any of ic,
                                // am or mth is empty. For example, chDr with a filled ic and am
                                // but an empty mth falls through to the popup.
                                if (!builtSuccessfully) {
                                    // Nếu không thành công, hiển thị popup thông báo lỗi
                                    showPopupMessage(
                                        handler,
                                        getString(R.string.notification),
                                        response.data.denyIAP.checkNull(),
                                        isCancelable = true
                                    ) {
                                        onPaymentFail(response.data.denyIAP)
                                    }
                                }
                            } else {
                                // Cho phép sử dụng IAP thông thường
                                if (response.data.askUseCoin.checkNull().isNotEmpty()) {
                                    // A non-empty askUseCoin shows a confirmation dialog with that
                                    // text before the Play purchase. Only the positive answer
                                    // launches the purchase.
                                    this@PaymentSDKActivity.showMessageConfirm()
                                        .setTitle(getString(R.string.request_request))
                                        .setMessage(response.data.askUseCoin.checkNull())
                                        .setListener(object : AppMessage.EventMessage {
                                            override fun onPositive() {
                                                // The purchase uses the productID saved from this
                                                // same response a few lines above.
                                                iAPManager.callIAP(dataPaymentModel.productID.checkNull())
                                            }

                                            override fun onNegative() {

                                            }
                                        }).build()
                                } else {
                                    // Gọi IAP
                                    iAPManager.callIAP(dataPaymentModel.productID.checkNull())
                                }
                            }


                        },
                        {
                            onPaymentFail(resource.message)
                        }
                    )
                    // The flag is set whichever getResponse lambda ran, so a later delivery of
                    // this value is ignored.
                    createTransVM.hasFetchedData = true
                }

                Resource.ERROR -> {
                    onPaymentFail(resource.message)
                    createTransVM.hasFetchedData = true
                }

                else -> {

                }
            }
        }

        // chargeToGame
        chargeToGameVM.response.observe(this@PaymentSDKActivity) { resource ->
            if (chargeToGameVM.hasFetchedData) return@observe // Đã gọi API thành công rồi nên k gọi lại nữa
            // This observer shows the spinner while the charge request is in flight and hides it
            // before handing the result on.
            when (resource.status) {
                Resource.LOADING -> { showLoading() }

                Resource.SUCCESS -> {
                    hideLoading()
                    resource.getResponse(
                        { response ->
                            onPaymentSuccess(response.data)
                        },
                        {
                            onPaymentFail(resource.message)
                        }
                    )
                }

                Resource.ERROR -> {
                    hideLoading()
                    onPaymentFail(resource.message)
                }

                else -> {

                }
            }
        }

        // Get_User_By_Access_Token
        postGetUserByAccessTokenVM.response.observe(this@PaymentSDKActivity) { resource ->
            if (postGetUserByAccessTokenVM.hasFetchedData) return@observe // Đã gọi API thành công rồi nên k gọi lại nữa

            // SUCCESS does not read the response body. It only moves the chain on to defining the
            // package.
            when (resource.status) {
                Resource.LOADING -> { showLoading() }

                Resource.SUCCESS -> {
                    callAPIGetDefinePackage()
                    postGetUserByAccessTokenVM.hasFetchedData = true
                }

                // Any ERROR is treated as an expired token. The user can log in again, which
                // records userIdOld and opens the login screen, or can decline, which ends the
                // payment.
                Resource.ERROR -> {
                    // Token hết hạn -> yêu cầu đăng nhập lại
                    val confirm = AppMessage.ShowMessageConfirm(this@PaymentSDKActivity)
                    confirm.setTitle(getString(R.string.notification))
                    confirm.setMessage(getString(R.string.access_token_expired_request_login))
                    confirm.setListener(object : AppMessage.EventMessage {
                        override fun onPositive() {
                            userIdOld = userManager.user?.userId.checkNull()
                            // A return from login carrying REQUEST_CODE_REFRESH_ACCESS_TOKEN is
                            // handled in onActivityResult, which checks that the same user came
                            // back before restarting.
                            MainSDKActivity.startMainSDKActivity(this@PaymentSDKActivity, "keyScreenLogin", true)
                        }

                        override fun onNegative() {
                            onPaymentFail(getString(R.string.access_token_expired_request_login))
                        }
                    })
                    confirm.show()
                    // The flag is set at once, before the user answers the dialog, so a repeated
                    // error value does not open a second dialog.
                    postGetUserByAccessTokenVM.hasFetchedData = true
                }
                else -> {

                }
            }
        }

        // Config
        configVM.response.observe(this@PaymentSDKActivity) { resource ->
            if (configVM.hasFetchedData) return@observe // Đã gọi API thành công rồi nên k gọi lại nữa
            // The config observer shows the spinner while loading. On success it stores the new
            // config, which later request builders read, and resumes the step named by
            // typeGetConfig.
            when (resource.status) {
                Resource.LOADING -> {
                    showLoading()
                }

                Resource.SUCCESS -> {
                    resource.getResponse(
                        { response ->
                            config = response.data

                            // Gọi lại API đang chờ config
                            when (typeGetConfig) {
                                // Each resumed step now finds config set, so it sends its request
                                // instead of asking for config again.
                                TYPE_GET_CONFIG_PAYMENT -> callAPIGetDefinePackage()

                                TYPE_GET_CONFIG_REFRESH_USER -> callAPIRefreshUser()

                                TYPE_GET_CONFIG_CREATE_TRANS -> callAPIGetCreateTrans()

                                TYPE_GET_CONFIG_INIT_IAP -> initIAP()
                            }
                        },
                        {
                            onPaymentFail(resource.message)
                        }
                    )
                    // The spinner is hidden after the resumed step has been started. A step that
                    // shows its own loading state takes over from here.
                    hideLoading()
                    configVM.hasFetchedData = true
                }

                Resource.ERROR -> {
                    hideLoading()
                    onPaymentFail(resource.message)
                    configVM.hasFetchedData = true // Đánh dấu ViewModel này đã được sử dụng
                }

                else -> {

                }
            }

        }
    }

    /**
     * Runs only when baseContext, a stored user and a logged-in state are all present. Otherwise
     * it returns without doing anything. The request URL is config.domainApi, a slash, then
     * config.urlGetUserToken, so values "A" and "B" give "A/B". The hash is built from the user's
     * token and the same time value sent as data_time.
     */
    private fun callAPIRefreshUser() {
        baseContext?.let { context ->
            userManager.user?.let { user ->
                if (userManager.isLogged()) {
                    config?.let { configSDK ->
                        val time = DateTimeUtilsSDK.formatTimeToNumber(Date())
                        val deviceId = context.getMyDeviceId()
                        val url = configSDK.domainApi + "/" + configSDK.urlGetUserToken

                        val dataGetUserPostAPI = DataGetUserByAccessTokenPostAPI(
                            version_code_game = SDKManager.versionCodeGame,
                            version_code_sdk = SDKManager.versionCodeGame,
                            version_name_sdk = SDKManager.versionNameGame,
                            package_game = SDKManager.packageNameGame,
                            api_path = url,
                            app_key = getString(R.string.APP_KEY),
                            accessToken = user.accessToken,
                            device_id = deviceId,
                            payment_type = "1",
                            ip = getLocalIpAddress(),
                            platform = "android",
                            data_time = time,
                            hashCodeGetUser = HashUtilsSDK.getHashCodeGetUser(context, user.accessToken, time),
                            cpcode = SessionManagerSDK.instance.sessionDataCPCode
                        )

                        // A non-null result from callAPI ends the method here. A null result, or
                        // missing config, falls through to fetching config tagged REFRESH_USER,
                        // and the config observer then calls this method again.
                        if (postGetUserByAccessTokenVM.callAPI(dataGetUserPostAPI) != null) return
                    }

                    callAPIGetConfigData(TYPE_GET_CONFIG_REFRESH_USER)
                }
            }
        }
    }

    /**
     * The tag is stored before the request so the observer knows which step to resume. dateTime is
     * refreshed so that data_time and hashCodeConfig use the same value. api_path comes from the
     * base URL resource because config values are not known yet.
     */
    private fun callAPIGetConfigData(typeGetConfig: String = "") {
        this.typeGetConfig = typeGetConfig
        dataPaymentModel.dateTime = DateTimeUtilsSDK.formatTimeToNumber(Date())

        val dataConfigPostAPI = DataConfigPostAPI(
            version_code_game = SDKManager.versionCodeGame,
            version_code_sdk = SDKManager.versionCodeGame,
            version_name_sdk = SDKManager.versionNameGame,
            package_game = SDKManager.packageNameGame,
            api_path = getString(R.string.BASE_URL),
            app_key = getString(R.string.APP_KEY),
            version_name_game = SDKManager.getVersionNameSDK(),
            payment_type = "android",
            data_time = dataPaymentModel.dateTime,
            hashCodeConfig = HashUtilsSDK.getHashCodeConfig(baseContext, dataPaymentModel.dateTime),
            cpcode = SessionManagerSDK.instance.sessionDataCPCode
        )

        configVM.callAPI(dataConfigPostAPI)
    }

    /**
     * Needs config. Without it, config is fetched and this call is resumed through
     * TYPE_GET_CONFIG_PAYMENT. Without a network, the payment ends immediately.
     */
    private fun callAPIGetDefinePackage() {
        config?.let { config ->
            if (NetworkUtils.isNetworkConnected(baseContext)) {
                // A fresh timestamp is taken for each request. The hash below must use the same
                // dateTime that is sent as data_time.
                dataPaymentModel.dateTime = DateTimeUtilsSDK.formatTimeToNumber(Date())
                val accessToken = userManager.user?.accessToken.checkNull()
                val url = config.domainApi + "/" + config.urlIAPDefinePackage

                val dataDefinePackagePostAPI = DataDefinePackagePostAPI(
                    application_id = SDKManager.versionCodeGame,
                    version_code_sdk = SDKManager.versionCodeGame,
                    version_name_sdk = SDKManager.versionNameGame,
                    package_game = SDKManager.packageNameGame,
                    api_path = url,
                    device_id = dataPaymentModel.deviceId,
                    // Mã xác thực
                    app_key = getString(R.string.APP_KEY),
                    version_name_game = SDKManager.getVersionNameSDK(),
                    ip = getLocalIpAddress(),
                    platform = "android",
                    // Thời gian yêu cầu
                    data_time = dataPaymentModel.dateTime,
                    // Mã người dùng
                    accessToken = accessToken,
                    hashCodeGetListDefinePackage = HashUtilsSDK.getHashCodeGetListDefinePackage(baseContext, accessToken, dataPaymentModel.dateTime),
                    cpcode = SessionManagerSDK.instance.sessionDataCPCode
                )

                definePackageVM.callAPI(dataDefinePackagePostAPI)
            } else {
                onPaymentFail(getString(R.string.not_connect_internet))
                return
            }
        } ?: callAPIGetConfigData(TYPE_GET_CONFIG_PAYMENT)
    }

    /**
     * Same pattern as callAPIGetDefinePackage, but it resumes through
     * TYPE_GET_CONFIG_CREATE_TRANS. The hash also covers packageId and deviceId, and the request
     * carries the order, server and other-data ids from launch.
     */
    private fun callAPIGetCreateTrans() {
        config?.let { config ->
            if (NetworkUtils.isNetworkConnected(baseContext)) {
                dataPaymentModel.dateTime = DateTimeUtilsSDK.formatTimeToNumber(Date())
                val accessToken = userManager.user?.accessToken.checkNull()
                val url = config.domainApi + "/" + config.urlIAPCreateTrans

                val dataCreateTransPostAPI = DataCreateTransPostAPI(
                    application_id = SDKManager.versionCodeGame,
                    version_code_sdk = SDKManager.versionCodeGame,
                    version_name_sdk = SDKManager.versionNameGame,
                    package_game = SDKManager.packageNameGame,
                    api_path = url,
                    // Mã xác thực
                    app_key = getString(R.string.APP_KEY),
                    version_name_game = SDKManager.getVersionNameSDK(),
                    ip = getLocalIpAddress(),
                    platform = "android",
                    // Thời gian yêu cầu
                    data_time = dataPaymentModel.dateTime,
                    // Mã người dùng
                    orderId = dataPaymentModel.orderId.checkNull(),
                    packageId = dataPaymentModel.packageId.checkNull(),
                    serverId = dataPaymentModel.serverId.checkNull(),
                    otherData = dataPaymentModel.otherData.checkNull(),
                    accessToken = accessToken,
                    device_id = dataPaymentModel.deviceId,
                    hashCodeGetCreateTrans = HashUtilsSDK.getHashCodeGetCreateTrans(
                        baseContext,
                        accessToken.checkNull(),
                        dataPaymentModel.packageId.checkNull(),
                        dataPaymentModel.deviceId,
                        dataPaymentModel.dateTime
                    ),
                    cpcode = SessionManagerSDK.instance.sessionDataCPCode
                )

                createTransVM.callAPI(dataCreateTransPostAPI)
            } else {
                onPaymentFail(getString(R.string.not_connect_internet))
                return
            }
        } ?: callAPIGetConfigData(TYPE_GET_CONFIG_CREATE_TRANS)
    }

    /**
     * Sends a finished Play purchase to the backend. The transaction fields are first copied into
     * locals so they can be swapped as a group. deviceId and dateTime are refreshed before the
     * hash is built.
     */
    fun callAPIGetChargeToGame(dataReceipt: String, orderIDIAP: String, signatureIAP: String, purchaseToken: String, useKul: String = "") {

        // Tạo riêng biến để lưu trữ
        var transactionId = dataPaymentModel.transactionId.checkNull()
        var accessToken = dataPaymentModel.accessToken.checkNull()
        var packageId = dataPaymentModel.packageId.checkNull()
        var productId = dataPaymentModel.productID.checkNull()
        var orderId = dataPaymentModel.orderId.checkNull()
        var serverId = dataPaymentModel.serverId.checkNull()
        var otherData = dataPaymentModel.otherData.checkNull()
        dataPaymentModel.dateTime = DateTimeUtilsSDK.formatTimeToNumber(Date())
        dataPaymentModel.deviceId = this.getMyDeviceId()

        // Nếu thiếu dữ liệu giao dịch thì lấy lại từ phiên thanh toán đã lưu
        if (transactionId.isEmpty() || orderId.isEmpty() || packageId.isEmpty()) {
            accessToken = SessionDataChargeSDK.getInstance().getSessionDataCharge().accessToken.checkNull()
            transactionId = SessionDataChargeSDK.getInstance().getSessionDataCharge().transactionId.checkNull()
            packageId = SessionDataChargeSDK.getInstance().getSessionDataCharge().packageId.checkNull()
            productId = SessionDataChargeSDK.getInstance().getSessionDataCharge().productID.checkNull()
            orderId = SessionDataChargeSDK.getInstance().getSessionDataCharge().orderId.checkNull()
            serverId = SessionDataChargeSDK.getInstance().getSessionDataCharge().serverId.checkNull()
            otherData = SessionDataChargeSDK.getInstance().getSessionDataCharge().otherData.checkNull()
        }

        val appKey = baseContext.getString(R.string.APP_KEY)
        // These locals shadow the parameters with their checkNull values, so the model, the hash
        // and the request all use the same strings.
        val orderIDIAP = orderIDIAP.checkNull()
        val signatureIAP = signatureIAP.checkNull()
        val purchaseToken = purchaseToken.checkNull()
        val receiptData = dataReceipt.checkNull()
        val deviceId = dataPaymentModel.deviceId
        val dateTime = dataPaymentModel.dateTime

        // Lấy hash code hoàn tất thanh toán thành công
        val hashCodeGetChargeToGame = HashUtilsSDK.getHashCodeGetChargeToGame(
            baseContext, accessToken, orderId, orderIDIAP, productId, dataPaymentModel.dateTime
        )

        // ---- Lưu lại giao dịch vào session ------
        val chargeToGameModel = ChargeToGameModel(
            appkey = appKey,
            accessToken = accessToken,
            transactionId = transactionId,
            packageId = packageId,
            orderIDIAP = orderIDIAP,
            productId = productId,
            otherData = otherData,
            signatureIAP = signatureIAP,
            purchaseToken = purchaseToken, // Để xác định Order trong Google Play
            data_receipt = receiptData, // Để xác định Order trong Google Play
            orderId = orderId,
            serverId = serverId,
            platform = "android",
            device_id = deviceId,
            data_time = dateTime,
            hashCodeGetChargeToGame = hashCodeGetChargeToGame
        )

        // The charge record is handed to the session manager before the network and config checks,
        // so it is recorded even when the request below is never sent.
        SessionManagerSDK.instance.handleAddItemChargeToGame(chargeToGameModel)

        // Unlike the earlier steps, missing config here does not trigger a config fetch. The
        // payment ends with the generic error message.
        config?.let { config ->
            if (NetworkUtils.isNetworkConnected(baseContext)) {
                val url = config.domainApi + "/" + config.urlIAPChargeToGame

                val dataChargeToGamePostAPI = DataChargeToGamePostAPI(
                    application_id = SDKManager.versionCodeGame,
                    version_code_sdk = SDKManager.versionCodeGame,
                    version_name_sdk = SDKManager.versionNameGame,
                    package_game = SDKManager.packageNameGame,
                    api_path = url,
                    ip = getLocalIpAddress(),
                    platform = "android",
                    // Mã xác thực
                    app_key = getString(R.string.APP_KEY),
                    version_name_game = SDKManager.getVersionNameSDK(),
                    data_time = dateTime,
                    // Mã người dùng
                    packageId = packageId,
                    transactionId = transactionId,
                    orderIDIAP = orderIDIAP,
                    purchaseToken = purchaseToken,
                    productId = productId,
                    other_data = otherData,
                    use_kul = useKul,
                    signatureIAP = signatureIAP,
                    data_receipt = receiptData,
                    orderId = orderId,
                    serverId = serverId,
                    accessToken = accessToken,
                    device_id = deviceId,
                    hashCodeGetChargeToGame = hashCodeGetChargeToGame,
                    cpcode = SessionManagerSDK.instance.sessionDataCPCode
                )

                chargeToGameVM.callAPI(dataChargeToGamePostAPI)
            } else {
                onPaymentFail(getString(R.string.not_connect_internet))
                return
            }
        } ?: run {
            onPaymentFail(getString(R.string.there_was_an_error))
        }
    }

    /**
     * Sends the amount as revenue together with the user id to Adjust and analytics, then hides
     * the spinner. When SDKManager.isShowPopupPaymentSuccess is set, the success callback and
     * finish wait until the user confirms the popup. Otherwise they run at once.
     */
    private fun onPaymentSuccess(chargeToGameResult: ChargeToGameResultModel) {
        AdjustUtilsSDK.adjustTrackEventTotalPaymentSuccess(
            eventToken = getString(R.string.ADJUST_EVENT_TOTAL_PAYMENT),
            revenue = chargeToGameResult.amount,
            userId = userManager.user?.userId ?: ""
        )
        AdjustUtilsSDK.adjustTrackEvent(getString(R.string.ADJUST_EVENT_TOKEN_PAYMENT_SUCCESS))
        analyticsAppManager.setEventPaymentSuccess(userManager.user?.userId.checkNull())
        analyticsAppManager.setEventTotalPayment(chargeToGameResult.amount, userManager.user?.userId.checkNull())
        hideLoading()

        if (SDKManager.isShowPopupPaymentSuccess) {
            showPopupMessage(
                handler,
                getString(R.string.notification),
                getString(R.string.payment_success),
                getString(R.string.confirm),
                true
            ) {
                SDKManager.paymentCallback?.onPaymentSuccess(chargeToGameResult)
                finish()
            }
        } else {
            SDKManager.paymentCallback?.onPaymentSuccess(chargeToGameResult)
            finish()
        }
    }

    /**
     * The whole body runs through runOnUiThread, so this can be called from any thread. It records
     * the failure, shows e as a toast and reports it to the callback, using the payment_failed
     * text when e is null. It always finishes the activity.
     */
    fun onPaymentFail(e: String?) {
        runOnUiThread {
            AdjustUtilsSDK
                .adjustTrackEvent(getString(R.string.ADJUST_EVENT_TOKEN_PAYMENT_FAILED))
            analyticsAppManager.setEventPaymentFailed(
                userManager.user?.userId.checkNull(),
                e.checkNull()
            )
            toast(e.toString())
            hideLoading()
            SDKManager.paymentCallback?.onPaymentFail(e ?: getString(R.string.payment_failed))
            finish()
        }
    }

    /**
     * Clears hasFetchedData on all five view models. Both restart paths call it just before
     * callAPIRefreshUser, so every observer in the chain will act on new responses again.
     */
    private fun refreshVM() {
        postGetUserByAccessTokenVM.hasFetchedData = false

        // Reset trạng thái của các ViewModel để có thể gọi API mới
        configVM.hasFetchedData = false
        definePackageVM.hasFetchedData = false
        createTransVM.hasFetchedData = false
        chargeToGameVM.hasFetchedData = false
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Acts only on this request code with RESULT_OK and the extra keyIsRefreshUserPayment set
        // to true. Any other return leaves the activity as it is.
        if (requestCode == REQUEST_CODE_REFRESH_ACCESS_TOKEN) {
            if (resultCode == Activity.RESULT_OK) {
                // Lấy kết quả từ Intent và xử lý nếu cần
                data?.let {
                    val isRefresh = it.getBooleanExtra("keyIsRefreshUserPayment", false)
                    if (isRefresh) {
                        val userId = userManager.user?.userId.checkNull()
                        // Kiểm tra user sau khi đăng nhập lại có trùng với userId lúc bắt đầu thanh toán không
                        if (userIdOld == userId && userId.isNotEmpty()) {
                            refreshVM()
                            callAPIRefreshUser()
                        } else {
                            toast(getString(R.string.account_invalid_please_login_again_to_continue))
                            hideLoading()
                            userManager.logout()
                            MainSDKActivity.startMainSDKActivity(this@PaymentSDKActivity, "keyScreenLogin", true)
                        }
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // New intents delivered to this activity are forwarded to the fragment controller to
        // handle.
        sdkFragmentController.handleIntent(intent)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back presses go entirely to the controller. super.onBackPressed is not called here.
        sdkFragmentController.handleBackPressed()
    }

    override fun onDestroy() {
        // Clearing the static guard lets the next startPaymentActivity launch again. Removing the
        // handler's callbacks stops queued popups from running against a destroyed activity.
        isActivePayment = false
        hideKeyboard()
        sdkFragmentController.onDestroy()
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
