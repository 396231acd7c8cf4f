package online.drasavel.sdk.data.model

import kotlinx.serialization.Serializable

/**
 * A direct payment method: the page url that pays with it, its amount text, and selected 1 for the
 * one chosen first.
 */
@Serializable
data class MethodModel(
    val id: Int = 0,
    val name: String = "",
    val url: String = "",
    val am: String = "",
    val selected: Int = 0,
)
