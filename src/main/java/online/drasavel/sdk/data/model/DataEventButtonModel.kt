/*
 * Groups nine button entries into one serializable value; each defaults to a new ButtonEventModel,
 * so missing keys still decode to an object.
 */
package online.drasavel.sdk.data.model

import kotlinx.serialization.Serializable

/**
 * Serialized keys match the property names exactly, such as chat_admin.
 */
@Serializable
data class DataEventButtonModel (
    val notifications: ButtonEventModel = ButtonEventModel(),
    val events: ButtonEventModel = ButtonEventModel(),
    val vip: ButtonEventModel = ButtonEventModel(),
    val kul: ButtonEventModel = ButtonEventModel(),
    val trangchu: ButtonEventModel = ButtonEventModel(),
    val fanpage: ButtonEventModel = ButtonEventModel(),
    val group: ButtonEventModel = ButtonEventModel(),
    val chat_admin: ButtonEventModel = ButtonEventModel(),
    val contact: ButtonEventModel = ButtonEventModel()
)
