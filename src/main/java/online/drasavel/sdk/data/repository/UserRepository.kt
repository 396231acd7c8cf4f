/*
 * Builds a list of named text parts for each request model and posts it through ApiClientSDK.post.
 * The envelope's data is decoded with the serializer given for that call. Every method returns a
 * cold Flow: nothing is sent until a view model collects it, and then it emits loading followed by
 * success or error. The model's url field becomes the request address, not a part. Fields not
 * named in a map are not sent, and the parts go out in map order because mapOf keeps insertion
 * order.
 */
package online.drasavel.sdk.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement

import online.drasavel.sdk.data.model.ChargeToGameResultModel
import online.drasavel.sdk.data.model.ConfigModel
import online.drasavel.sdk.data.model.DataEventButtonModel
import online.drasavel.sdk.data.model.TransactionModel
import online.drasavel.sdk.data.model.UserModel
import online.drasavel.sdk.data.model.data_api.DataChargeToGamePostAPI
import online.drasavel.sdk.data.model.data_api.DataConfigPostAPI
import online.drasavel.sdk.data.model.data_api.DataCreateTransPostAPI
import online.drasavel.sdk.data.model.data_api.DataDefinePackagePostAPI
import online.drasavel.sdk.data.model.data_api.DataEventConfigPostAPI
import online.drasavel.sdk.data.model.data_api.DataForgotPasswordPostAPI
import online.drasavel.sdk.data.model.data_api.DataIAPTrackPostAPI
import online.drasavel.sdk.data.model.data_api.DataGetUserByAccessTokenPostAPI
import online.drasavel.sdk.data.model.data_api.DataLoginFacebookPostAPI
import online.drasavel.sdk.data.model.data_api.DataLoginGooglePostAPI
import online.drasavel.sdk.data.model.data_api.DataLoginPostAPI
import online.drasavel.sdk.data.model.data_api.DataLoginQuickDevicePostAPI
import online.drasavel.sdk.data.model.data_api.DataRegisterPostAPI
import online.drasavel.sdk.data.model.data_api.DataSyncAccountPostAPI
import online.drasavel.sdk.data.network.utils_network.ApiClientSDK
import online.drasavel.sdk.data.network.utils_network.ApiClientSDK.textParts
import online.drasavel.sdk.data.network.utils_network.Resource
import online.drasavel.sdk.data.network.utils_network.ServiceResponse

/**
 * Posts each request to its url under the part names the SDK server reads; `sign` is the request's
 * hash.
 */
class UserRepository {

    /**
     * The key strings are what the server reads, so they must stay as they are even when fields
     * are renamed. Here sdkVersion carries version_name_game, versionName carries version_name_sdk
     * and clientOS carries payment_type.
     */
    fun postConfig(d: DataConfigPostAPI): Flow<Resource<ServiceResponse<ConfigModel>>> = ApiClientSDK.post(
        d.api_path, textParts(mapOf(
            "appKey" to d.app_key, "sdkVersion" to d.version_name_game, "versionCode" to d.version_code_game,
            "versionName" to d.version_name_sdk, "packageName" to d.package_game, "clientOS" to d.payment_type,
            "time" to d.data_time, "sign" to d.hashCodeConfig, "cpCode" to d.cpcode,
        )), ConfigModel.serializer()
    )

    /**
     * sessionDataCPCode may be null, but mapValues keeps every key and textParts must return a
     * RequestBody for each one. So cpCode still goes out as a part.
     */
    fun postLogin(d: DataLoginPostAPI): Flow<Resource<ServiceResponse<UserModel>>> = ApiClientSDK.post(
        d.url, textParts(mapOf(
            "appKey" to d.appKey, "deviceId" to d.deviceID, "userName" to d.userName, "password" to d.password,
            "clientIP" to d.clientIP, "clientOS" to d.clientOS, "time" to d.time, "sign" to d.sign, "cpCode" to d.sessionDataCPCode,
        )), UserModel.serializer()
    )

    /**
     * No user name or token is sent: the device id, with time and sign, is all that identifies the
     * player.
     */
    fun postLoginQuickDevice(d: DataLoginQuickDevicePostAPI): Flow<Resource<ServiceResponse<UserModel>>> = ApiClientSDK.post(
        d.pUrlAPI, textParts(mapOf(
            "appKey" to d.pAppKey, "deviceId" to d.pDeviceId, "clientIP" to d.pIPAddress, "clientOS" to d.pDeviceOS,
            "time" to d.pTime, "sign" to d.pVerificationCode, "cpCode" to d.cpCode,
        )), UserModel.serializer()
    )

    /**
     * Uses the same part names as postLoginGoogle: socialId and accessToken carry the Facebook id
     * and token. Only pUrlAPI tells the server which provider it is.
     */
    fun postLoginFacebook(d: DataLoginFacebookPostAPI): Flow<Resource<ServiceResponse<UserModel>>> = ApiClientSDK.post(
        d.pUrlAPI, textParts(mapOf(
            "appKey" to d.pAppKey, "socialId" to d.pFacebookId, "accessToken" to d.pAccessToken, "deviceId" to d.pDeviceId,
            "clientIP" to d.pIPAddress, "clientOS" to d.pDeviceOS, "time" to d.pTime, "sign" to d.pVerificationCode, "cpCode" to d.cpCode,
        )), UserModel.serializer()
    )

    /**
     * The Google id and token go out under socialId and accessToken, exactly as in
     * postLoginFacebook.
     */
    fun postLoginGoogle(d: DataLoginGooglePostAPI): Flow<Resource<ServiceResponse<UserModel>>> = ApiClientSDK.post(
        d.pUrlAPI, textParts(mapOf(
            "appKey" to d.pAppKey, "socialId" to d.pGoogleId, "accessToken" to d.pAccessToken, "deviceId" to d.pDeviceId,
            "clientIP" to d.pIPAddress, "clientOS" to d.pDeviceOS, "time" to d.pTime, "sign" to d.pVerificationCode, "cpCode" to d.cpCode,
        )), UserModel.serializer()
    )

    /**
     * A reply with status other than 1, or without data, ends as an error. For example,
     * {"status":0,"message":"expired"} gives an error whose message is expired.
     */
    fun postGetUserByAccessToken(d: DataGetUserByAccessTokenPostAPI): Flow<Resource<ServiceResponse<UserModel>>> = ApiClientSDK.post(
        d.api_path, textParts(mapOf(
            "appKey" to d.app_key, "accessToken" to d.accessToken, "deviceId" to d.device_id, "clientIP" to d.ip,
            "clientOS" to d.platform, "time" to d.data_time, "sign" to d.hashCodeGetUser, "cpCode" to d.cpcode,
        )), UserModel.serializer()
    )

    /**
     * d.input is added after the text parts, and with + on maps the right side wins. So a part in
     * input named like one of these keys replaces its text value.
     */
    fun postRegister(d: DataRegisterPostAPI): Flow<Resource<ServiceResponse<UserModel>>> = ApiClientSDK.post(
        d.url, textParts(mapOf(
            "appKey" to d.appKey, "deviceId" to d.deviceID, "userName" to d.userName, "password" to d.password,
            "clientIP" to d.clientIP, "clientOS" to d.clientOS, "time" to d.time, "sign" to d.sign, "cpCode" to d.cPCode,
        ), d.input), UserModel.serializer()
    )

    /**
     * Sends the same part names as postRegister, so the server tells the two requests apart only
     * by d.url.
     */
    fun postSyncAccount(d: DataSyncAccountPostAPI): Flow<Resource<ServiceResponse<UserModel>>> = ApiClientSDK.post(
        d.url, textParts(mapOf(
            "appKey" to d.appKey, "deviceId" to d.deviceID, "userName" to d.userName, "password" to d.password,
            "clientIP" to d.clientIP, "clientOS" to d.clientOS, "time" to d.time, "sign" to d.sign, "cpCode" to d.cPCode,
        ), d.input), UserModel.serializer()
    )

    /**
     * The package list stays an undecoded JsonElement, and the caller reads its shape. decode
     * still requires a data key, so status 1 without data gives an error carrying the message, or
     * the raw body if there is none.
     */
    fun postDefinePackage(d: DataDefinePackagePostAPI): Flow<Resource<ServiceResponse<JsonElement>>> = ApiClientSDK.post(
        d.api_path, textParts(mapOf(
            "appKey" to d.app_key, "accessToken" to d.accessToken, "deviceId" to d.device_id, "clientIP" to d.ip,
            "clientOS" to d.platform, "time" to d.data_time, "sign" to d.hashCodeGetListDefinePackage, "cpCode" to d.cpcode,
        )), JsonElement.serializer()
    )

    /**
     * orderId, serverId and otherData are passed through as given. In the reply, keys missing from
     * TransactionModel are ignored and missing fields take its defaults, because ApiClientSDK.json
     * sets ignoreUnknownKeys.
     */
    fun postCreateTrans(d: DataCreateTransPostAPI): Flow<Resource<ServiceResponse<TransactionModel>>> = ApiClientSDK.post(
        d.api_path, textParts(mapOf(
            "appKey" to d.app_key, "accessToken" to d.accessToken, "deviceId" to d.device_id, "packageId" to d.packageId,
            "orderId" to d.orderId, "serverId" to d.serverId, "otherData" to d.otherData, "clientIP" to d.ip,
            "clientOS" to d.platform, "time" to d.data_time, "sign" to d.hashCodeGetCreateTrans, "cpCode" to d.cpcode,
        )), TransactionModel.serializer()
    )

    /**
     * Several part names differ from the fields: receipt carries data_receipt, otherData carries
     * other_data and useCoin carries use_kul. In the reply, a null amount becomes 0.0 because
     * coerceInputValues is on.
     */
    fun postChargeToGame(d: DataChargeToGamePostAPI): Flow<Resource<ServiceResponse<ChargeToGameResultModel>>> = ApiClientSDK.post(
        d.api_path, textParts(mapOf(
            "appKey" to d.app_key, "accessToken" to d.accessToken, "deviceId" to d.device_id, "transactionId" to d.transactionId,
            "packageId" to d.packageId, "productId" to d.productId, "orderId" to d.orderId, "orderIDIAP" to d.orderIDIAP,
            "purchaseToken" to d.purchaseToken, "signatureIAP" to d.signatureIAP, "receipt" to d.data_receipt,
            "serverId" to d.serverId, "otherData" to d.other_data, "useCoin" to d.use_kul, "clientIP" to d.ip,
            "clientOS" to d.platform, "time" to d.data_time, "sign" to d.hashCodeGetChargeToGame, "cpCode" to d.cpcode,
        )), ChargeToGameResultModel.serializer()
    )

    /**
     * data decodes as a plain String, so an object or array there throws. ApiClientSDK.request
     * catches it, and the exception's message becomes the error.
     */
    fun postForgotPassword(d: DataForgotPasswordPostAPI): Flow<Resource<ServiceResponse<String>>> = ApiClientSDK.post(
        d.url, textParts(mapOf(
            "appKey" to d.appKey, "deviceId" to d.deviceID, "email" to d.email, "clientIP" to d.clientIP,
            "clientOS" to d.clientOS, "time" to d.time, "sign" to d.sign, "cpCode" to d.cPCode,
        )), String.serializer()
    )

    /**
     * The event buttons, posted to url (the request itself carries no address).
     */
    fun postEventConfig(request: Pair<String, DataEventConfigPostAPI>): Flow<Resource<ServiceResponse<DataEventButtonModel>>> = ApiClientSDK.post(
        request.first, textParts(mapOf(
            "appKey" to request.second.appKey, "clientOS" to request.second.clientOS, "accessToken" to request.second.accessToken,
        )), DataEventButtonModel.serializer()
    )

    /**
     * Only device and client details are sent, and the JsonElement reply is handed back as is.
     */
    fun postIAPTrack(d: DataIAPTrackPostAPI): Flow<Resource<ServiceResponse<JsonElement>>> = ApiClientSDK.post(
        d.url, textParts(mapOf(
            "appKey" to d.appKey, "deviceId" to d.deviceID, "clientIP" to d.clientIP, "clientOS" to d.clientOS,
            "time" to d.time, "sign" to d.sign, "cpCode" to d.cPCode,
        )), JsonElement.serializer()
    )
}
