/*
 * Builds a registration form from a list of input models, choosing a radio group, an agreement
 * checkbox or a text field for each by its type string, and stacking them in one container. The
 * container's children are the only form state: getInputData and validateInput walk them in layout
 * order and act by view class. Clicking a text field opens a date picker bounded by dates parsed
 * from the model, and the picked date is written back into that field as text. setData only
 * appends, so a second call adds a second set of rows.
 */
package online.drasavel.sdk.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import online.drasavel.sdk.R
import online.drasavel.sdk.data.model.InputRegisterModel
import online.drasavel.sdk.databinding.InputCustomViewBinding
import online.drasavel.sdk.utils.DateTimeUtilsSDK
import online.drasavel.sdk.utils.checkNull
import online.drasavel.sdk.utils.toast

internal class InputCustomView : LinearLayout {

    private lateinit var binding: InputCustomViewBinding

    constructor(context: Context) : super(context) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initView(context)
    }

    private fun initView(context: Context) {
        binding = InputCustomViewBinding.inflate(LayoutInflater.from(context), this@InputCustomView, true)
    }

    /**
     * The fragment manager is captured by each text field's click listener and used only when the
     * picker is shown.
     */
    fun setData(inputRegister: List<InputRegisterModel>, childFragmentManager: FragmentManager) {
        for (data in inputRegister) {
            if (data.typeInput == "RADIO") {
                val view = RadioGroupCustomView(context)
                view.setData(data)
                binding.lnContainer.addView(view)
            } else if (data.typeInput == "READTEXT") {
                val view = CheckBoxCustomView(context)
                view.setData(data)
                binding.lnContainer.addView(view)
            } else {
                val editText = TextInputCustomView(context)
                editText.setTextInput(data)
                // This view attaches the date-picker listener to every text field, whatever its
                // type.
                editText.setListener(object : TextInputCustomView.EventInputListener {
                    override fun onClickInput() {
                        this@InputCustomView.showDatePicker(editText, data, childFragmentManager)
                    }
                })
                binding.lnContainer.addView(editText)
            }
        }
    }

    /**
     * Collects key-to-value pairs from text fields and radio groups only, so checkbox rows add
     * nothing. When two children share a key, the later child's value wins.
     */
    fun getInputData(): Map<String, String> {
        val input = mutableMapOf<String, String>()
        binding.lnContainer.apply {
            for (index in 0 until childCount) {
                when (val data = getChildAt(index)) {
                    is TextInputCustomView -> input[data.getKeyInput()] = data.getText()
                    is RadioGroupCustomView -> input[data.getKey()] = data.getIndexValue()
                }
            }
        }
        return input
    }

    /**
     * Returns at the first child that fails, so children after it are not validated.
     */
    fun validateInput(): Boolean {
        binding.lnContainer.apply {
            for (index in 0 until childCount) {
                when (val data = getChildAt(index)) {
                    is TextInputCustomView -> {
                        if (!data.validate()) {
                            return false
                        }
                    }
                    is RadioGroupCustomView -> {
                        if (!data.validate()) {
                            return false
                        }
                    }
                    is CheckBoxCustomView -> {
                        if (!data.validate()) {
                            return false
                        }
                    }
                }
            }
        }
        return true
    }

    private fun showDatePicker(editText: TextInputCustomView,data: InputRegisterModel, childFragmentManager: FragmentManager) {
        try {
            // Both bounds must be day-month-year with dashes, for example 05-03-1990. A value that
            // does not parse throws and ends in the catch below.
            val formatNow = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
            val calender = Calendar.getInstance()
            // minLength and maxLength are used here as the earliest and latest selectable dates.
            calender.time = formatNow.parse(data.minLength)
            val toDate = Calendar.getInstance()
            toDate.time = formatNow.parse(data.maxLength)
            val valueInput = data.valueInput
            val year = DateTimeUtilsSDK.getYearFromBirthDay(valueInput)
            // The stored month is one-based and is shifted to Calendar's zero-based month when the
            // initial date is built, so 03 becomes 2.
            val month = DateTimeUtilsSDK.getMonthFromBirthDay(valueInput)
            val day = DateTimeUtilsSDK.getDayFromBirthDay(valueInput)
            // Missing parts of the stored value fall back to the max date
            val initDate: Calendar = Calendar.getInstance(Locale.getDefault()).apply {
                set(Calendar.YEAR, if (year.isNotEmpty()) year.toInt() else toDate.get(Calendar.YEAR))
                set(Calendar.MONTH, if (month.isNotEmpty()) month.toInt() - 1 else toDate.get(Calendar.MONTH))
                set(Calendar.DAY_OF_MONTH, if (day.isNotEmpty()) day.toInt() else toDate.get(Calendar.DAY_OF_MONTH))
            }
            // Formats the picked date back as day-month-year with zero padding. monthOfYear is
            // zero-based, so 7 May 2001 arrives as month 4 and is written as 07-05-2001.
            val dialog = DatePickerDialog.newInstance(DatePickerDialog.OnDateSetListener { _, selectedYear, monthOfYear, dayOfMonth ->
                val dayTxt = if (dayOfMonth < 10) "0$dayOfMonth" else dayOfMonth.toString()
                val monthTxt = if (monthOfYear + 1 < 10) "0${monthOfYear + 1}" else "${monthOfYear + 1}"
                editText.setText("$dayTxt-$monthTxt-$selectedYear")
            }, initDate)
            dialog.setOkColor(ContextCompat.getColor(context, R.color.colorMain))
            dialog.setCancelColor(ContextCompat.getColor(context, R.color.colorBlack))
            dialog.setAccentColor(ContextCompat.getColor(context, R.color.colorMain))
            // Restricts selection to the range parsed above.
            dialog.minDate = calender
            dialog.maxDate = toDate
            dialog.version = DatePickerDialog.Version.VERSION_1
            dialog.show(childFragmentManager, "DatePickerDialog")
        } catch (ex: Exception) {
            // Any exception from parsing or showing the picker is reported as a toast of its
            // message instead of propagating.
            context.toast(ex.message.checkNull())
        }
    }
}
