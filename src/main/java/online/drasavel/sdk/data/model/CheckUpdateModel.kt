package online.drasavel.sdk.data.model

import kotlinx.serialization.Serializable

/**
 * isShow 1 means a newer version exists: desc describes it and button holds the popup's buttons.
 */
@Serializable
data class CheckUpdateModel(
    val isShow: Int = 0,
    val desc: String = "",
    val button: List<CheckUpdateButtonModel> = emptyList(),
)

/**
 * A popup button: its title, and whether it updates (isUpdate 1) or goes on to the game.
 */
@Serializable
data class CheckUpdateButtonModel(
    val title: String = "",
    val isUpdate: Int = 0,
    val link: String = "",
)
