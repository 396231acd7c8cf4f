/*
 * Describes one input field decoded from JSON under the capitalised SerialName keys; every
 * property has a default, so absent keys decode to those defaults.
 */
package online.drasavel.sdk.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Data keeps the raw JSON element untyped, while data has no SerialName and uses its own name; the
 * length limits stay strings defaulting to "0".
 */
@Serializable
data class InputRegisterModel(
    @SerialName("KeyInput")
    val keyInput: String = "",
    @SerialName("ValueInput")
    val valueInput: String = "",
    @SerialName("HintInput")
    val hintInput: String = "",
    @SerialName("WarningInput")
    val warningInput: String = "",
    @SerialName("TypeInput")
    val typeInput: String = "",
    @SerialName("Data")
    var dataJsElement: JsonElement? = null,
    var data: String = "",
    @SerialName("MinLenght")
    var minLength: String = "0",
    @SerialName("MaxLenght")
    var maxLength: String = "0",
    @SerialName("RequireInput")
    val requireInput: Int = 0,
    @SerialName("Icon")
    val icon: String = ""
)
