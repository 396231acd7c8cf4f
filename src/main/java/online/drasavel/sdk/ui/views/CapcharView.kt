/*
 * A horizontal row with the code in the main colour and an input beside it; generateCode must run
 * before checkCapchar can pass, and each call replaces the code and clears the input.
 */
package online.drasavel.sdk.ui.views

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import online.drasavel.sdk.R

/**
 * The captcha of the account login: shows a random code and checks that the player typed it.
 */
class CapcharView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val tvCode = TextView(context)
    private val etCode = EditText(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        tvCode.setTextColor(ContextCompat.getColor(context, R.color.colorMain))
        tvCode.textSize = 20f
        etCode.hint = context.getString(R.string.captcha)
        etCode.inputType = InputType.TYPE_CLASS_TEXT
        addView(tvCode)
        // Zero width with weight 1 lets the input take all the width the code text leaves.
        addView(etCode, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    }

    fun generateCode() {
        tvCode.text = (1..CODE_LENGTH).map { CHARS.random() }.joinToString("")
        etCode.setText("")
    }

    /**
     * Before any generateCode the code is empty, so this is false; typed "k7pq " matches "K7PQ"
     * after trim and case folding.
     */
    fun checkCapchar(): Boolean = tvCode.text.isNotEmpty() && etCode.text.toString().trim().equals(tvCode.text.toString(), ignoreCase = true)

    private companion object {
        const val CODE_LENGTH = 4
        const val CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    }
}
