/*
 * A button row with an icon, a title and a background that switch between a checked and an
 * unchecked look. Callers first store both drawables with setDataIconChecked and
 * setDataIconUnChecked. setButtonChecked then shows the checked icon with a brief highlighted
 * background, and refreshIcon restores the unchecked icon and background. Image margins come from
 * XML attributes in dp or from setImageMargin.
 */
package online.drasavel.sdk.ui.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import online.drasavel.sdk.R
import online.drasavel.sdk.databinding.ItemButtonLinkToWebViewBinding

internal class ItemButtonCustomView : LinearLayout {

    private var iconUnChecked: Drawable? = null
    private var iconChecked: Drawable? = null
    private lateinit var binding: ItemButtonLinkToWebViewBinding
    /**
     * Posts to the looper of the thread that constructs the view and is used to revert the
     * background after the press flash.
     */
    private val handler = Handler()

    constructor(context: Context) : super(context) {
        initView(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initView(context, attrs)
    }

    private fun initView(context: Context, attrs: AttributeSet?) {
        binding = ItemButtonLinkToWebViewBinding.inflate(LayoutInflater.from(context), this@ItemButtonCustomView, true)
        // Only the XML constructors pass attributes, so the code-only constructor keeps the
        // inflated layout's margins.
        if (attrs != null) {
            val ta = context.obtainStyledAttributes(attrs, R.styleable.ItemButtonLinkToWebView)
            // Each margin is read as a plain integer in dp, defaults to 0 when the attribute is
            // absent, and is converted to pixels in setImageMargin.
            val marginLeft = ta.getInt(R.styleable.ItemButtonLinkToWebView_ibltwv_marginLeft, 0)
            val marginTop = ta.getInt(R.styleable.ItemButtonLinkToWebView_ibltwv_marginTop, 0)
            val marginRight = ta.getInt(R.styleable.ItemButtonLinkToWebView_ibltwv_marginRight, 0)
            val marginBottom = ta.getInt(R.styleable.ItemButtonLinkToWebView_ibltwv_marginBottom, 0)
            setImageMargin(marginLeft, marginTop, marginRight, marginBottom)
            // The TypedArray is recycled once all four values are read.
            ta.recycle()
        }
    }

    fun setTitle(title: String) {
        binding.tvTitle.text = title
    }

    fun setDataIconChecked(iconChecked: Drawable) {
        this.iconChecked = iconChecked
    }

    fun setButtonChecked() {
        // Without a checked icon stored, only the title colour changes.
        if (iconChecked != null) {
            binding.backgroundImageButton.setBackgroundResource(R.drawable.bg_button)
            // bg_button shows for 100 ms and then reverts to bg_button_uncheck, giving a short
            // flash while the checked icon stays.
            handler.postDelayed({
                binding.backgroundImageButton.setBackgroundResource(R.drawable.bg_button_uncheck)
            }, 100)
            binding.imgButton.setImageDrawable(iconChecked)
        }
        binding.tvTitle.setTextColor(ContextCompat.getColor(context, R.color.colorWhite))
    }

    fun setDataIconUnChecked(iconUnChecked: Drawable) {
        this.iconUnChecked = iconUnChecked
    }

    fun refreshIcon() {
        // If setDataIconUnChecked was never called, this passes null and clears the image.
        binding.imgButton.setImageDrawable(iconUnChecked)
        binding.backgroundImageButton.setBackgroundResource(R.drawable.bg_button_uncheck)
        binding.tvTitle.setTextColor(ContextCompat.getColor(context, R.color.colorWhite))
    }

    fun setImageMargin(left: Int, top: Int, right: Int, bottom: Int) {
        // Converts dp to pixels, rounding to the nearest pixel. At density 2.75, 8 dp gives 8 ×
        // 2.75 + 0.5 = 22.5, which truncates to 22.
        val density = context.resources.displayMetrics.density
        val marginLeft = (left * density + 0.5f).toInt()
        val marginTop = (top * density + 0.5f).toInt()
        val marginRight = (right * density + 0.5f).toInt()
        val marginBottom = (bottom * density + 0.5f).toInt()
        // The cast requires the background view's layout params to support margins. Reassigning
        // them requests a new layout.
        val layoutParams = binding.backgroundImageButton.layoutParams
        (layoutParams as ViewGroup.MarginLayoutParams).setMargins(marginLeft, marginTop, marginRight, marginBottom)
        binding.backgroundImageButton.layoutParams = layoutParams
    }
}
