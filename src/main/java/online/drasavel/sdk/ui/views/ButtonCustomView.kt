/*
 * Shows a bar of five buttons, each with a title, a checked icon and an unchecked icon, and
 * reports clicks to a listener. init inflates the binding, applies the gravity attribute and
 * installs default icons. setCustomButton then sets titles, visibility and click handlers from a
 * DataEventButtonModel. A click notifies the listener, then calls setButtonChecked, which
 * refreshes all five buttons before marking the clicked one checked.
 */
package online.drasavel.sdk.ui.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import online.drasavel.sdk.R
import online.drasavel.sdk.data.model.DataEventButtonModel
import online.drasavel.sdk.databinding.ButtonCustomViewBinding
import online.drasavel.sdk.utils.checkNull

class ButtonCustomView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : LinearLayout(context, attrs, defStyleAttr, defStyleRes) {

    private lateinit var binding: ButtonCustomViewBinding
    private var viewPager: ViewPager? = null

    /**
     * The attribute's integer is used as an ordinal, so the order here must match the attribute's
     * values.
     */
    private enum class ButtonGravity {
        START, CENTER_HORIZONTAL
    }

    init {

        val inflater = LayoutInflater.from(context)
        binding = ButtonCustomViewBinding.inflate(inflater, this, true)
        // Runs only when attributes are given; otherwise lnButton keeps its gravity from the
        // layout.
        attrs?.let {
            val typedArray = context.obtainStyledAttributes(it, R.styleable.ButtonLinkToWebView)
            val gravityEnumValue = typedArray.getInt(
                R.styleable.ButtonLinkToWebView_bltwv_buttonGravity,
                0
            )
            // Index 0, which is also the default when the attribute is absent, gives START; 1
            // gives CENTER_HORIZONTAL.
            val buttonGravity = ButtonGravity.values()[gravityEnumValue]
            if (buttonGravity.name == "START") {
                binding.lnButton.gravity = Gravity.START
            } else if (buttonGravity.name == "CENTER_HORIZONTAL") {
                binding.lnButton.gravity = Gravity.CENTER_HORIZONTAL
            }
            // Recycled only after the attribute has been read.
            typedArray.recycle()
        }
        // The defaults use the same drawables for both states, so checked and unchecked icons look
        // alike until a caller passes different sets.
        setIconCheckedList(
            ContextCompat.getDrawable(context, R.drawable.ic_home_white),
            ContextCompat.getDrawable(context, R.drawable.ic_fb_white),
            ContextCompat.getDrawable(context, R.drawable.ic_group_white),
            ContextCompat.getDrawable(context, R.drawable.ic_chat_white),
            ContextCompat.getDrawable(context, R.drawable.ic_cskh_white),
        )
        setIconUnCheckedList(
            ContextCompat.getDrawable(context, R.drawable.ic_home_white),
            ContextCompat.getDrawable(context, R.drawable.ic_fb_white),
            ContextCompat.getDrawable(context, R.drawable.ic_group_white),
            ContextCompat.getDrawable(context, R.drawable.ic_chat_white),
            ContextCompat.getDrawable(context, R.drawable.ic_cskh_white),
        )
    }

    /**
     * May be null; clicks still update the checked state without it.
     */
    var listener: EventClickButton? = null

    /**
     * Each callback receives the link and setBrowser of its entry: one gets trangchu, two fanpage,
     * three group, four chat_admin and five contact.
     */
    interface EventClickButton {
        fun onClickButtonOne(link: String, setBrowser: String)
        fun onClickButtonTwo(link: String, setBrowser: String)
        fun onClickButtonThree(link: String, setBrowser: String)
        fun onClickButtonFour(link: String, setBrowser: String)
        fun onClickButtonFive(link: String, setBrowser: String)
    }

    /**
     * Positions are 1 to 5. Any other value does nothing, not even the refresh. For example, 3
     * refreshes all five buttons, then checks btnThree.
     */
    fun setButtonChecked(position: Int) {
        when (position) {
            1 -> {
                refreshIcon()
                binding.btnOne.setButtonChecked()
            }
            2 -> {
                refreshIcon()
                binding.btnTwo.setButtonChecked()
            }
            3 -> {
                refreshIcon()
                binding.btnThree.setButtonChecked()
            }

            4 -> {
                refreshIcon()
                binding.btnFour.setButtonChecked()
            }

            5 -> {
                refreshIcon()
                binding.btnFive.setButtonChecked()
            }
        }
    }

    /**
     * setButtonChecked and setCustomButton call this before any single button is marked.
     */
    private fun refreshIcon() {
        binding.btnOne.refreshIcon()
        binding.btnTwo.refreshIcon()
        binding.btnThree.refreshIcon()
        binding.btnFour.refreshIcon()
        binding.btnFive.refreshIcon()
    }

    /**
     * Arguments map in order to btnOne through btnFive. The !! makes a null drawable throw a
     * NullPointerException.
     */
    fun setIconCheckedList(
        iconButtonOne: Drawable?,
        iconButtonTwo: Drawable?,
        iconButtonThree: Drawable?,
        iconButtonFour: Drawable?,
        iconButtonFive: Drawable?,
    ) {
        binding.btnOne.setDataIconChecked(iconButtonOne!!)
        binding.btnTwo.setDataIconChecked(iconButtonTwo!!)
        binding.btnThree.setDataIconChecked(iconButtonThree!!)
        binding.btnFour.setDataIconChecked(iconButtonFour!!)
        binding.btnFive.setDataIconChecked(iconButtonFive!!)
    }

    fun setIconUnCheckedList(
        iconButtonOne: Drawable?,
        iconButtonTwo: Drawable?,
        iconButtonThree: Drawable?,
        iconButtonFour: Drawable?,
        iconButtonFive: Drawable?,
    ) {
        binding.btnOne.setDataIconUnChecked(iconButtonOne!!)
        binding.btnTwo.setDataIconUnChecked(iconButtonTwo!!)
        binding.btnThree.setDataIconUnChecked(iconButtonThree!!)
        binding.btnFour.setDataIconUnChecked(iconButtonFour!!)
        binding.btnFive.setDataIconUnChecked(iconButtonFive!!)
    }

    /**
     * Titles go through checkNull, but visibility tests the raw text. A button is hidden when its
     * text is empty or its show is "0". For example, show "1" with text "Home" is visible, while
     * show "0" is hidden whatever the text.
     */
    fun setCustomButton(data: DataEventButtonModel) {

        binding.btnOne.setTitle(data.trangchu.text.checkNull())
        binding.btnTwo.setTitle(data.fanpage.text.checkNull())
        binding.btnThree.setTitle(data.group.text.checkNull())
        binding.btnFour.setTitle(data.chat_admin.text.checkNull())
        binding.btnFive.setTitle(data.contact.text.checkNull())


        binding.btnOne.visibility = if(data.trangchu.text.isEmpty() || data.trangchu.show=="0") View.GONE else View.VISIBLE
        binding.btnTwo.visibility = if(data.fanpage.text.isEmpty() || data.fanpage.show=="0") View.GONE else View.VISIBLE
        binding.btnThree.visibility = if(data.group.text.isEmpty() || data.group.show=="0") View.GONE else View.VISIBLE
        binding.btnFour.visibility = if(data.chat_admin.text.isEmpty() || data.chat_admin.show=="0") View.GONE else View.VISIBLE
        binding.btnFive.visibility = if(data.contact.text.isEmpty() || data.contact.show=="0") View.GONE else View.VISIBLE

        // After rebinding, no button is marked until a click or a setButtonChecked call.
        refreshIcon()

        // Each handler captures this data, so a later call to setCustomButton replaces it. The
        // listener is notified before the checked state changes.
        binding.btnOne.setOnClickListener {
            listener?.onClickButtonOne(data.trangchu.link,data.trangchu.setBrowser)
            setButtonChecked(1)
        }
        binding.btnTwo.setOnClickListener {
            listener?.onClickButtonTwo(data.fanpage.link,data.fanpage.setBrowser)
            setButtonChecked(2)
        }
        binding.btnThree.setOnClickListener {
            listener?.onClickButtonThree(data.group.link,data.group.setBrowser)
            setButtonChecked(3)
        }
        binding.btnFour.setOnClickListener {
            listener?.onClickButtonFour(data.chat_admin.link,data.chat_admin.setBrowser)
            setButtonChecked(4)
        }
        binding.btnFive.setOnClickListener {
            listener?.onClickButtonFive(data.contact.link,data.contact.setBrowser)
            setButtonChecked(5)
        }
    }
}
