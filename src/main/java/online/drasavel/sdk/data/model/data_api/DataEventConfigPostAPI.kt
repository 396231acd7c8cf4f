/*
 * Immutable value holding an app key, client OS and access token, each defaulting to empty.
 */
package online.drasavel.sdk.data.model.data_api

data class DataEventConfigPostAPI(
    val appKey: String = "",
    val clientOS: String = "",
    val accessToken: String = ""
)
