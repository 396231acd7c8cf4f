/*
 * Rebuilds its buttons from an InputRegisterModel on each setData, preselecting the one whose
 * index matches valueInput; getKey and getIndexValue then give the form its key and chosen index,
 * and validate stops a required input left unset.
 */
package online.drasavel.sdk.ui.views

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

import online.drasavel.sdk.R
import online.drasavel.sdk.data.model.InputRegisterModel
import online.drasavel.sdk.utils.toast

/**
 * A RADIO input of the register form: its hint as a title and one button per entry of its Data
 * array. The value sent is the chosen button's index.
 */
class RadioGroupCustomView(context: Context) : LinearLayout(context) {
    private var inputRegister = InputRegisterModel()
    private val title = TextView(context)
    private val group = RadioGroup(context)

    init {
        orientation = VERTICAL
        addView(title)
        addView(group)
    }

    fun setData(data: InputRegisterModel) {
        inputRegister = data
        title.text = data.hintInput
        title.visibility = if (data.hintInput.isEmpty()) View.GONE else View.VISIBLE
        // Clearing first keeps a second setData from adding buttons beside the old ones; a Data
        // that isn't a JsonArray leaves no buttons at all.
        group.removeAllViews()
        (data.dataJsElement as? JsonArray)?.forEachIndexed { index, option ->
            group.addView(RadioButton(context).apply {
                // Ids start at 1 because a group with nothing checked reports -1; getIndexValue
                // undoes the shift, so the third option, id 3, gives "2".
                id = index + 1
                text = option.jsonPrimitive.contentOrNull.orEmpty()
                isChecked = data.valueInput == index.toString()
            })
        }
    }

    fun getKey() = inputRegister.keyInput

    fun getIndexValue(): String = if (group.checkedRadioButtonId > 0) (group.checkedRadioButtonId - 1).toString() else ""

    fun validate(): Boolean {
        // Only requireInput 1 is enforced; any other value passes with nothing chosen, and
        // getIndexValue then gives an empty string.
        if (inputRegister.requireInput == 1 && group.checkedRadioButtonId <= 0) {
            context.toast(context.getString(R.string.please_choose) + " " + inputRegister.hintInput)
            return false
        }
        return true
    }
}
