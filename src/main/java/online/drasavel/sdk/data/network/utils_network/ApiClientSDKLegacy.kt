/*
 * Builds the update check, which posts to the URL_CHECK_UPDATE address carried in
 * DataCheckUpdatePostAPI. checkUpdateAPI maps the data's fields to the multipart names the server
 * reads and returns a LegacyCall. The LegacyCall sends nothing until enqueue is awaited.
 */
package online.drasavel.sdk.data.network.utils_network

import kotlinx.serialization.KSerializer

import okhttp3.RequestBody

import online.drasavel.sdk.data.model.CheckUpdateModel
import online.drasavel.sdk.data.model.data_api.DataCheckUpdatePostAPI
import online.drasavel.sdk.data.network.utils_network.ApiClientSDK.textParts

/**
 * The update check, which posts to its own address (URL_CHECK_UPDATE) rather than the config's.
 */
object ApiClientSDKLegacy {

    /**
     * enqueue sends the request again each time it is awaited. It returns only the final state,
     * success or error, never loading, and decodes the envelope's data with the given serializer.
     */
    class LegacyCall<T>(private val url: String, private val parts: Map<String, RequestBody>, private val serializer: KSerializer<T>) {
        suspend fun enqueue(): Resource<ServiceResponse<T>> = ApiClientSDK.request(url, parts, serializer)
    }

    class CheckUpdateLegacyService {
        /**
         * Several names change on the wire: deviceID becomes deviceId, ipLocalDevice becomes
         * clientIP, TimeServer becomes time, hashCode becomes sign and PC becomes cpCode.
         */
        fun checkUpdateAPI(d: DataCheckUpdatePostAPI) = LegacyCall(
            d.urlAPI, textParts(mapOf(
                "appKey" to d.appKey, "versionName" to d.versionName, "versionCode" to d.versionCode, "packageName" to d.packageName,
                "versionCodeGame" to d.versionCodeGame, "versionNameGame" to d.versionNameGame, "packageNameGame" to d.packageNameGame,
                "deviceId" to d.deviceID, "clientIP" to d.ipLocalDevice, "clientOS" to d.os, "time" to d.TimeServer,
                "sign" to d.hashCode, "cpCode" to d.PC,
            )), CheckUpdateModel.serializer()
        )
    }

    fun getCheckUpdateLegacyService() = CheckUpdateLegacyService()
}
