/*
 * Carries a user's account and session data, mapped to JSON keys named by SerialName, such as
 * "UserID" for userId.
 */
package online.drasavel.sdk.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode as empty or zero; only linkWeb and dataWeb can
 * be reassigned afterward.
 */
@Serializable
data class UserModel(
    @SerialName("AccessToken") val accessToken: String = "",
    @SerialName("UserID") val userId: String = "",
    @SerialName("UserName") val userName: String = "",
    @SerialName("DisplayName") val displayName: String = "",
    @SerialName("Avatar") val avatar: String = "",
    @SerialName("Email") val email: String = "",
    @SerialName("PrimaryMobile") val primaryMobile: String = "",
    @SerialName("Address") val address: String = "",
    @SerialName("FBID") val fbId: String = "",
    @SerialName("isSyn") val isSyn: Int = 0,
    @SerialName("linkWeb") var linkWeb: String = "",
    @SerialName("dataWeb") var dataWeb: String = "",
)
