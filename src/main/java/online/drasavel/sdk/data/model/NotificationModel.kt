package online.drasavel.sdk.data.model

import kotlinx.serialization.Serializable

/**
 * The additional data of a push notification.
 */
@Serializable
data class NotificationModel(
    val title: String = "",
    val isShowDialog: Boolean = false,
    val isDialogMessage: Boolean = false,
    val titleDialog: String = "",
    val messageDialog: String = "",
)
