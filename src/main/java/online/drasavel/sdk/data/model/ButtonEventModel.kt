package online.drasavel.sdk.data.model

import kotlinx.serialization.Serializable

/**
 * One event button: its title, whether it shows ("0" or empty hides it), its link and the browser
 * that opens the link.
 */
@Serializable
data class ButtonEventModel(
    val text: String = "",
    val show: String = "",
    val link: String = "",
    val setBrowser: String = "",
)
