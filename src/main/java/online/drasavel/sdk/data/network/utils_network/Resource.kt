package online.drasavel.sdk.data.network.utils_network

/**
 * A request's state as the screens observe it: status 91 while it runs, then 90 with the server's
 * answer or 92 with the error message.
 */
data class Resource<out T>(val status: Int, val data: T?, val message: String?) {
    companion object {
        const val SUCCESS = 90
        const val LOADING = 91
        const val ERROR = 92

        fun <T> success(data: T): Resource<T> = Resource(SUCCESS, data, null)
        fun <T> loading(): Resource<T> = Resource(LOADING, null, null)
        fun <T> error(message: String?): Resource<T> = Resource(ERROR, null, message)
    }
}
