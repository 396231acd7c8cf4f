/*
 * Checks the agree-box input: setData shows the text from data with its quotes and markup removed,
 * and the box starts checked. validate() refuses an unchecked box only when requireInput is 1, and
 * then shows a toast.
 */
package online.drasavel.sdk.ui.views

import android.view.ContextThemeWrapper
import android.widget.CheckBox
import android.widget.TextView

import online.drasavel.sdk.R
import online.drasavel.sdk.data.model.InputRegisterModel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CheckBoxCustomViewTest {

    /**
     * Builds the view in the SDK theme for the given requireInput flag, always with the key
     * "agree" and the same text.
     */
    private fun view(requireInput: Int) =
        CheckBoxCustomView(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_SDK)).apply {
            setData(InputRegisterModel(keyInput = "agree", requireInput = requireInput, data = "\"<b>I agree</b>\""))
        }

    @Test
    fun requiredReadTextBoxMustBeChecked() {
        val view = view(requireInput = 1)
        assertEquals("I agree", view.findViewById<TextView>(R.id.tv_read_text)!!.text.toString())
        // Passes before the box is touched, so the box starts checked.
        assertTrue(view.validate())

        view.findViewById<CheckBox>(R.id.cb_read_text)!!.isChecked = false
        assertFalse(view.validate())
        assertEquals("Please agree to the terms", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun optionalReadTextBoxMayStayUnchecked() {
        val view = view(requireInput = 0)
        view.findViewById<CheckBox>(R.id.cb_read_text)!!.isChecked = false
        assertTrue(view.validate())
    }
}
