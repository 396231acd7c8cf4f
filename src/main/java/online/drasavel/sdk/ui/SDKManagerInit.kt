package online.drasavel.sdk.ui

import android.app.Application
import android.content.Context
import android.util.Log

import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.withContext

import online.drasavel.sdk.R
import online.drasavel.sdk.data.manager.SessionManagerSDK
import online.drasavel.sdk.data.manager.UserManagerSDK
import online.drasavel.sdk.data.model.ConfigModel
import online.drasavel.sdk.data.model.data_api.DataConfigPostAPI
import online.drasavel.sdk.data.model.data_api.DataIAPTrackPostAPI
import online.drasavel.sdk.data.network.utils_network.Resource
import online.drasavel.sdk.data.repository.UserRepository
import online.drasavel.sdk.utils.ConstantSDK
import online.drasavel.sdk.utils.DateTimeUtilsSDK
import online.drasavel.sdk.utils.HashUtilsSDK
import online.drasavel.sdk.utils.getLocalIpAddress
import online.drasavel.sdk.utils.getMyDeviceId

/**
 * A config request signed now: the SDK's own version and the game's, for the BASE_URL setting.
 */
internal fun newConfigRequest(context: Context): DataConfigPostAPI {
    val time = DateTimeUtilsSDK.formatTimeToNumber(Date())
    return DataConfigPostAPI(
        version_code_game = SDKManager.versionCodeGame,
        version_code_sdk = SDKManager.getVersionCodeSDK(),
        version_name_sdk = SDKManager.getVersionNameSDK(),
        package_game = SDKManager.packageNameGame,
        api_path = context.getString(R.string.BASE_URL),
        app_key = context.getString(R.string.APP_KEY),
        version_name_game = ConstantSDK.VERSION_SDK,
        payment_type = ConstantSDK.CLIENT_OS,
        data_time = time,
        hashCodeConfig = HashUtilsSDK.getHashCodeConfig(context, time),
        cpcode = SessionManagerSDK.instance.sessionDataCPCode,
    )
}

/**
 * What initSDK leaves to run after it returns: the config is fetched when none is stored yet, so
 * the first login screen has it, and this device's start is tracked at the config's URL_IAP_Track.
 */
internal suspend fun initSdkCoroutine(application: Application) = withContext(Dispatchers.IO) {
    try {
        val userManager = UserManagerSDK(application)
        val repository = UserRepository()
        val config: ConfigModel = userManager.config ?: run {
            val result = repository.postConfig(newConfigRequest(application)).last()
            if (result.status != Resource.SUCCESS) return@withContext
            result.data!!.data.also { userManager.storeConfig(it) }
        }
        val time = DateTimeUtilsSDK.formatTimeToNumber(Date())
        val deviceId = application.getMyDeviceId()
        val ip = getLocalIpAddress()
        repository.postIAPTrack(
            DataIAPTrackPostAPI(
                url = "${config.domainApi}/${config.urlIAPTrack}",
                appKey = application.getString(R.string.APP_KEY),
                deviceID = deviceId,
                clientIP = ip,
                clientOS = ConstantSDK.CLIENT_OS,
                time = time,
                sign = HashUtilsSDK.getHashCodeIAPTrack(application, deviceId, ConstantSDK.CLIENT_OS, ip, time),
                cPCode = SessionManagerSDK.instance.sessionDataCPCode,
            )
        ).last()
    } catch (e: Exception) {
        Log.e(ConstantSDK.LOG_TAG_ERROR, "initSdkCoroutine: ${e.message}")
    }
}
