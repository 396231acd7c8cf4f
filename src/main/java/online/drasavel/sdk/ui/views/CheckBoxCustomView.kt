/*
 * Shows one agreement row, a checkbox beside HTML text built from a register model with tappable
 * links. setData must run before getKey or validate can read real model values, and validate
 * blocks the form with a toast when a required box is unchecked.
 */
package online.drasavel.sdk.ui.views

import android.content.Context
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.widget.LinearLayout

import online.drasavel.sdk.R
import online.drasavel.sdk.data.model.InputRegisterModel
import online.drasavel.sdk.databinding.CheckBoxCustomViewBinding
import online.drasavel.sdk.utils.toast

internal class CheckBoxCustomView(context: Context) :LinearLayout(context) {

    private lateinit var binding: CheckBoxCustomViewBinding
    /**
     * Starts as a default model, so getKey and validate read its default fields until setData
     * replaces it.
     */
    private var inputRegister = InputRegisterModel()

    init {
        initView(context)
    }

    private fun initView(context: Context) {
        binding = CheckBoxCustomViewBinding.inflate(LayoutInflater.from(context), this@CheckBoxCustomView, true)
    }

    fun setData(data: InputRegisterModel) {
        inputRegister = data
        // Drops the first and last characters and removes every backslash. For example, a value
        // wrapped in quotes such as "<b>Yes</b>" becomes <b>Yes</b>, and a value shorter than two
        // characters becomes empty.
        val value = data.data.drop(1).dropLast(1).replace("\\", "")
        binding.tvReadText.text = Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY)
        binding.tvReadText.isClickable = true
        // Makes the link spans from the parsed HTML respond to taps.
        binding.tvReadText.movementMethod = LinkMovementMethod.getInstance()
        // Starts checked, so validate passes unless the user unchecks the box.
        binding.cbReadText.isChecked = true
    }

    fun isChecked() = binding.cbReadText.isChecked

    fun getKey() = inputRegister.keyInput

    fun validate(): Boolean {
        if (inputRegister.requireInput == 1 && !isChecked()) {
            context.toast(context.getString(R.string.please_agree_to_the_terms))
            return false
        }
        return true
    }
}
