/*
 * A form field view that inflates a layout with an edit text, start and end icons and a message
 * label, then configures it from an InputRegisterModel. setTextInput stores the model and sets the
 * keyboard type, prefilled value, hint and start icon; DATE fields become click-only and pass
 * clicks to the listener. validate later reads that same stored model together with the current
 * text, shows any error in the label and as a toast, and returns whether the field passes.
 */
package online.drasavel.sdk.ui.views

import android.content.Context
import android.text.InputType
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import online.drasavel.sdk.R
import online.drasavel.sdk.data.model.InputRegisterModel
import online.drasavel.sdk.databinding.TextInputCustomViewBinding
import online.drasavel.sdk.utils.ImageLoader
import online.drasavel.sdk.utils.checkNull
import online.drasavel.sdk.utils.isEmail
import online.drasavel.sdk.utils.isPhoneNumber
import online.drasavel.sdk.utils.toast

class TextInputCustomView : LinearLayout {
    /**
     * Inflates the binding at construction, so every other method can use it without a null check.
     */
    constructor(context: Context) : super(context){
        initView(context)
    }

    private lateinit var binding: TextInputCustomViewBinding

    /**
     * Read at click time rather than captured, so setListener may be called before or after
     * setTextInput.
     */
    private var listener: EventInputListener? = null

    fun setListener(listener: EventInputListener?) {
        this.listener = listener
    }

    private fun initView(context: Context) {
        binding = TextInputCustomViewBinding.inflate(LayoutInflater.from(context), this, true)
    }

    /**
     * Starts as an empty model, so getKeyInput and validate still work before setTextInput is
     * called.
     */
    private var inputRegister: InputRegisterModel = InputRegisterModel()
    fun setTextInput(data: InputRegisterModel) {
        this.inputRegister = data
        if (isDateInput()) {
            // Date fields are not typed; a click is forwarded to the listener instead
            binding.etDefault.isFocusable = false
            binding.etDefault.isClickable = false
            binding.etDefault.setOnClickListener {
                listener?.onClickInput()
            }

            binding.imvEnd.setImageResource(R.drawable.ic_calendar_gray)
        }

        // Any other type, DATE included, falls back to plain text input.
        if (data.typeInput == "NUMBER"){
            binding.etDefault.inputType = InputType.TYPE_CLASS_NUMBER
        }else if (data.typeInput == "PHONENUMBER"){
            binding.etDefault.inputType = InputType.TYPE_CLASS_PHONE
        }else if (data.typeInput == "EMAIL"){
            binding.etDefault.inputType =  InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }else {
            binding.etDefault.inputType =  InputType.TYPE_CLASS_TEXT
        }

        binding.etDefault.setText(data.valueInput)
        binding.etDefault.hint = data.hintInput
        // INVISIBLE rather than GONE keeps the icon's space, so fields with and without icons stay
        // aligned.
        if (data.icon.isEmpty()){
            binding.imvStart.visibility = View.INVISIBLE
            binding.elDefault.startIconDrawable = null
        }else {
            ImageLoader.loadImage(data.icon, binding.imvStart)
        }
    }

    fun getKeyInput():String{
        return inputRegister.keyInput
    }

    fun setText(text: String) {
        binding.etDefault.setText(text)
    }

    fun getText(): String {
        // Trimmed here, but validate measures the untrimmed text, so surrounding spaces count
        // toward the length limits.
        return binding.etDefault.text.toString().trim()
    }

    fun validate(): Boolean {
        val typeInput = inputRegister.typeInput
        val requireInput = inputRegister.requireInput
        val data = binding.etDefault.text.toString().checkNull()
        val hintInput = inputRegister.hintInput
        val lengthInput = binding.etDefault.length()
        val minLength = inputRegister.minLength
        val maxLength = inputRegister.maxLength

        // The checks run in order: required and empty, then length, then phone or email format.
        // For example, with requireInput 1 and nothing typed, a text field shows please_enter
        // followed by the hint, while a DATE field shows please_choose followed by the hint.
        return if (requireInput == 1 && TextUtils.isEmpty(data)) {
            if (isDateInput()){
                binding.tvDefaultHint.visibility = View.VISIBLE
                binding.tvDefaultHint.text = context.getString(R.string.please_choose) + " " + hintInput
                context.toast(context.getString(R.string.please_choose) + " " + hintInput)
                false
            } else {
                binding.tvDefaultHint.visibility = View.VISIBLE
                binding.tvDefaultHint.text = context.getString(R.string.please_enter) + " " + hintInput
                context.toast(context.getString(R.string.please_enter) + " " + hintInput)
                false
            }
        } else if (data.isNotEmpty() && !isDateInput()) {
            // The limits are stored as strings and parsed on each call, and parseInt throws
            // NumberFormatException on non-numeric text. With minLength "10", maxLength "11" and 9
            // characters typed, the label reads the hint followed by "dài 10-11 ký tự".
            if (lengthInput < Integer.parseInt(minLength) || lengthInput > Integer.parseInt(maxLength)) {
                binding.tvDefaultHint.visibility = View.VISIBLE
                binding.tvDefaultHint.text = hintInput + " dài " + minLength + "-" + maxLength + " ký tự"
                context.toast(hintInput + " dài " + minLength + "-" + maxLength + " ký tự")
                false
            } else {
                // The format is checked only after the length is within range, so at most one
                // message shows at a time.
                if (typeInput == "PHONENUMBER"){
                    if (!isPhoneNumber(data)){
                        binding.tvDefaultHint.visibility = View.VISIBLE
                        binding.tvDefaultHint.text = context.getString(R.string.phone_number_not_invalid)
                        context.toast(context.getString(R.string.phone_number_not_invalid))
                       false
                    } else {
                        binding.tvDefaultHint.visibility = View.INVISIBLE
                        true
                    }
                }else if (typeInput == "EMAIL"){
                    if (!isEmail(data)){
                        binding.tvDefaultHint.visibility = View.VISIBLE
                        binding.tvDefaultHint.text = context.getString(R.string.email_not_invalid)
                        context.toast(context.getString(R.string.email_not_invalid))
                        false
                    } else {
                        binding.tvDefaultHint.visibility = View.INVISIBLE
                        true
                    }
                }else {
                    binding.tvDefaultHint.visibility = View.INVISIBLE
                    true
                }
            }
        } else {
            // Hides the label so a message from an earlier failed validation goes away.
            binding.tvDefaultHint.visibility = View.INVISIBLE
            true
        }
    }

    private fun isDateInput(): Boolean {
        return inputRegister.typeInput == "DATE"
    }

    /**
     * The host implements this to open its own picker when a DATE field is tapped.
     */
    interface EventInputListener{
        fun onClickInput()
    }
}
