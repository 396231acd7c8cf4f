package online.drasavel.sdk.data.network.utils_network

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Retrofit
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PartMap
import retrofit2.http.Url

import online.drasavel.sdk.utils.checkNull
import online.drasavel.sdk.utils.convertToRequestBody

/**
 * Every SDK request is a multipart POST to the full url it carries; the answer is the JSON
 * envelope that ServiceResponse decodes.
 */
interface ApiServiceSDK {
    @Multipart
    @POST
    suspend fun post(@Url url: String, @PartMap parts: Map<String, @JvmSuppressWildcards RequestBody>): ResponseBody
}

object ApiClientSDK {
    val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    // The base url is never used: each call gives its full url.
    val service: ApiServiceSDK by lazy {
        Retrofit.Builder().baseUrl("http://localhost/").client(client).build().create(ApiServiceSDK::class.java)
    }

    fun textParts(fields: Map<String, String?>, extra: Map<String, RequestBody>? = null): Map<String, RequestBody> =
        fields.mapValues { it.value.checkNull().convertToRequestBody() } + (extra ?: emptyMap())

    /**
     * Emits loading, then success with the decoded envelope when the server answers status 1, else
     * the error with the server's message (or the exception's).
     */
    fun <T> post(url: String, parts: Map<String, RequestBody>, dataSerializer: KSerializer<T>): Flow<Resource<ServiceResponse<T>>> = flow {
        emit(Resource.loading())
        emit(request(url, parts, dataSerializer))
    }

    /**
     * Runs the request and gives its final state: success with the envelope, or the error.
     */
    suspend fun <T> request(url: String, parts: Map<String, RequestBody>, dataSerializer: KSerializer<T>): Resource<ServiceResponse<T>> = try {
        decode(service.post(url, parts).string(), dataSerializer)
    } catch (e: Exception) {
        Resource.error(e.message ?: e.toString())
    }

    private fun <T> decode(body: String, dataSerializer: KSerializer<T>): Resource<ServiceResponse<T>> {
        val envelope = json.parseToJsonElement(body) as JsonObject
        val status = envelope["status"]?.jsonPrimitive?.intOrNull ?: 0
        if (status != 1 || envelope["data"] == null) {
            return Resource.error(envelope["message"]?.jsonPrimitive?.contentOrNull ?: body)
        }
        return Resource.success(json.decodeFromJsonElement(ServiceResponse.serializer(dataSerializer), envelope))
    }
}
