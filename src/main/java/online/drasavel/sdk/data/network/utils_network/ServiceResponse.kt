package online.drasavel.sdk.data.network.utils_network

import kotlinx.serialization.Serializable

/**
 * The SDK server's envelope: status 1 is success, any other value an error told by message.
 */
@Serializable
data class ServiceResponse<T>(
    val status: Int = 0,
    val message: String = "",
    val data: T,
) {
    val isSuccess: Boolean get() = status == 1
}

/**
 * Takes the success branch when the request succeeded and the envelope says so, else the error
 * branch.
 */
fun <T> Resource<ServiceResponse<T>?>.getResponse(onSuccess: (ServiceResponse<T>) -> Any?, onError: () -> Any?) {
    val response = data
    if (status == Resource.SUCCESS && response != null && response.isSuccess) onSuccess(response) else onError()
}
