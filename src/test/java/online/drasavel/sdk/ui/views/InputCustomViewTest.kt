/*
 * Builds InputCustomView from lists of InputRegisterModel and checks how it validates and collects
 * its inputs. validateInput() stops at the first input that fails, in list order, and shows that
 * input's message as a toast. getInputData() maps each keyInput to its value. setData also takes a
 * FragmentManager, where a date input's picker is shown.
 */
package online.drasavel.sdk.ui.views

import android.view.ContextThemeWrapper
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton

import androidx.fragment.app.FragmentActivity

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog

import kotlinx.serialization.json.Json

import online.drasavel.sdk.R
import online.drasavel.sdk.data.model.InputRegisterModel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/**
 * The register form's extra inputs, built from the config's InputRegister.
 */
@RunWith(RobolectricTestRunner::class)
class InputCustomViewTest {
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_SDK)

    /**
     * Each form gets its fragment manager from a newly built FragmentActivity.
     */
    private fun form(vararg inputs: InputRegisterModel) = InputCustomView(context).apply {
        setData(inputs.toList(), Robolectric.buildActivity(FragmentActivity::class.java).setup().get().supportFragmentManager)
    }

    @Test
    fun requiredFieldsStopValidationInOrderAndValuesAreCollected() {
        val form = form(
            InputRegisterModel(keyInput = "email", hintInput = "Email", typeInput = "EMAIL", minLength = "5", maxLength = "50", requireInput = 1),
            InputRegisterModel(keyInput = "gender", hintInput = "Gender", typeInput = "RADIO", requireInput = 1,
                dataJsElement = Json.parseToJsonElement("""["Male","Female"]""")),
        )
        // Both inputs are empty; the email comes first, so its message is the one shown.
        assertFalse(form.validateInput())
        assertEquals("Please enter Email", ShadowToast.getTextOfLatestToast())

        val email = form.findViewById<EditText>(R.id.etDefault)!!
        email.setText("not-an-email")
        // Filled but not an email address, the email fails on format before Gender is checked.
        assertFalse(form.validateInput())
        assertEquals("The email is not valid", ShadowToast.getTextOfLatestToast())

        email.setText("player@example.com")
        // The email passes now, so validation moves on to the still empty Gender radio group.
        assertFalse(form.validateInput())
        assertEquals("Please choose Gender", ShadowToast.getTextOfLatestToast())

        (form.findViewById<LinearLayout>(R.id.lnContainer)!!.getChildAt(1) as RadioGroupCustomView)
            .findViewById<RadioButton>(2)!!.isChecked = true
        assertTrue(form.validateInput())
        assertEquals(mapOf("email" to "player@example.com", "gender" to "1"), form.getInputData())
    }

    @Test
    fun aDateInputOpensThePickerWithinItsBounds() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val form = InputCustomView(context)
        form.setData(listOf(InputRegisterModel(keyInput = "birthday", hintInput = "Birthday", typeInput = "DATE",
            minLength = "01-01-1950", maxLength = "31-12-2010", requireInput = 1)), activity.supportFragmentManager)
        assertFalse(form.validateInput())
        assertEquals("Please choose Birthday", ShadowToast.getTextOfLatestToast())
        // A click on the date field opens the picker. Its show is a fragment transaction, so it
        // must be executed before findFragmentByTag can find it.
        form.findViewById<EditText>(R.id.etDefault)!!.performClick()
        activity.supportFragmentManager.executePendingTransactions()
        val picker = activity.supportFragmentManager.findFragmentByTag("DatePickerDialog") as DatePickerDialog
        // The maxLength "31-12-2010" becomes the picker's max date, so its year is 2010.
        assertEquals(2010, picker.maxDate.get(java.util.Calendar.YEAR))
    }

    @Test
    fun textOutsideItsLengthBoundsIsRefused() {
        // Only the length bounds 3 and 5 are set for this input.
        val form = form(InputRegisterModel(keyInput = "nick", hintInput = "Nick", minLength = "3", maxLength = "5"))
        form.findViewById<EditText>(R.id.etDefault)!!.setText("toolongnick")
        // "toolongnick" has 11 characters, above maxLength 5, so validation fails.
        assertFalse(form.validateInput())
    }
}
