/*
 * Loads a payment URL from the arguments into a MyFragmentView, then reports the outcome to the
 * parent fragment manager under "FRAGMENT_SDK_RESULT". When MyFragmentView reports a result,
 * handleResultFragment slides and collapses the content, shows a processing state for one second,
 * then shows a success or failure screen. Each exit goes through returnResult, which posts a
 * Bundle and pops the back stack. A single main-thread Handler carries every delayed step, and
 * onDestroyView clears it.
 */
package online.drasavel.sdk.ui.main.fragment.main

import android.graphics.drawable.Animatable2
import android.graphics.drawable.AnimatedVectorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.TranslateAnimation

import online.drasavel.sdk.R
import online.drasavel.sdk.databinding.FragmentSdkBinding
import online.drasavel.sdk.ui.base.BaseFragmentSDK
import online.drasavel.sdk.ui.views.MyFragmentView
import online.drasavel.sdk.utils.navigateToUrl

class SDKFragment : BaseFragmentSDK<FragmentSdkBinding>(), View.OnClickListener {
    companion object {
        /**
         * The URL is stored under "keyStr", the same key init reads back; a null or empty value
         * there makes init exit at once with an error result.
         */
        fun newInstance(paymentUrl: String): SDKFragment {
            val fragment = SDKFragment()
            val args = Bundle().apply {
                putString("keyStr", paymentUrl)
            }
            fragment.arguments = args
            return fragment
        }

    }

    /**
     * Assigned in initFragment, which initValue runs before init, because init and the callbacks
     * below dereference this lateinit field.
     */
    private lateinit var fragment: MyFragmentView
    /**
     * Bound to the main looper so posted runnables may touch views; routing every delay through
     * this one instance lets onDestroyView cancel them all together.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())

    override val bindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> FragmentSdkBinding
        get() = FragmentSdkBinding::inflate

    override fun initValue(view: View, savedInstanceState: Bundle?) {
        initFragment()
        init()
        initEventClick()
    }

    private fun initFragment() {
        val fragmentActivity = activity
        val fragmentView = binding.fragmentView
        val loadingView = binding.layoutLoading
        val eventLoadFragment = object : MyFragmentView.EventLoadMyFragment {
            override fun onFragmentSetupComplete() {
                // hideButtonCopy runs 2500 ms after setup completes, unless the view is destroyed
                // first.
                handler.postDelayed({
                    fragment.hideButtonCopy()
                }, 2500)
            }

            override fun onLoadFragment(url: String) {
                fragment.loadFragment(url)
            }

            override fun onFragmentResult(success: Boolean, message: String) {
                handleResultFragment(success, message)
            }

            override fun onLoadFragmentError() {
                // A load error skips the animated result screens and leaves straight away with a
                // non-retry failure.
                returnResult(false, false, getString(R.string.there_was_an_error))
            }

        }
        fragment = MyFragmentView(fragmentActivity, fragmentView, loadingView, eventLoadFragment)
    }

    private fun init() {
        val content = arguments?.getString("keyStr")
        if (content != null && content.isNotEmpty()) {
            fragment.loadFragment(content)
        } else {
            returnResult(
                isSuccess = false,
                isCallAgain = false,
                message = getString(R.string.there_was_an_error)
            )
        }
    }

    private fun initEventClick() {
        binding.imvClose.setOnClickListener(this)
        binding.btnTryAgain.setOnClickListener(this)
        // Gives the same cancellation result as imvClose, but without opening the link.
        binding.layoutClose.setOnClickListener {
            returnResult(
                isSuccess = false,
                isCallAgain = false,
                message = getString(R.string.payment_has_been_canceled)
            )
        }
        // Consume clicks so they don't reach the views underneath
        binding.layoutFragmentView.setOnClickListener { }
    }

    /**
     * The parent reads keyIsSuccess, keyIsCallAgain and keyMessage from this Bundle; message
     * defaults to empty, as in the try-again path.
     */
    private fun returnResult(isSuccess: Boolean, isCallAgain: Boolean = false, message: String = "") {
        val result = Bundle().apply {
            putBoolean("keyIsSuccess", isSuccess)
            putBoolean("keyIsCallAgain", isCallAgain)
            putString("keyMessage", message)
        }
        parentFragmentManager.setFragmentResult("FRAGMENT_SDK_RESULT", result)
        parentFragmentManager.popBackStack()
    }

    fun handleResultFragment(isSuccess: Boolean, message: String) {
        binding.layoutLoading.visibility = View.INVISIBLE
        // Moves the container down by its height minus the collapsed height; for example, 1200 px
        // tall with a 200 px collapsed dimension gives a 1000 px shift.
        val yAnimation = TranslateAnimation(0F, 0F, 0F, toYDelta())
        yAnimation.duration = 400
        // fillAfter holds the end position until collapsedFragmentView resizes the view and clears
        // the animation, so the content does not snap back in between.
        yAnimation.fillAfter = true
        binding.layoutFragmentView.startAnimation(yAnimation)
        yAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                binding.fragmentView.visibility = View.INVISIBLE
            }

            override fun onAnimationEnd(animation: Animation) {
                collapsedFragmentView()
                onProcessing()
                // The processing view stays up for one second before the outcome screen replaces
                // it.
                handler.postDelayed({
                    if (isSuccess) {
                        onSuccess(message)
                    } else {
                        onFail(message)
                    }
                }, 1000L)
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
    }

    private fun onProcessing() {
        updateUI(
            binding.layoutResult,
            binding.fragmentView,
            binding.imvClose,
            binding.layoutLoading
        )
    }

    private fun onSuccess(message: String) {
        val doneDrawable = binding.imvDone.drawable as AnimatedVectorDrawable
        updateUI(binding.layoutSuccess, binding.layoutProcessing)

        // Animatable2 callbacks need API 23; older devices fall back to returning the result after
        // a fixed 1000 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            doneDrawable.registerAnimationCallback(object : Animatable2.AnimationCallback() {
                override fun onAnimationEnd(drawable: Drawable?) {
                    super.onAnimationEnd(drawable)
                    returnResult(true, false, message)
                }
            })
        } else {
            handler.postDelayed({
                returnResult(true, false, message)
            }, 1000L)

        }
        // Started only after the callback is registered, so the end event is not missed.
        doneDrawable.start()
    }

    private fun onFail(message: String) {
        // Failure stays on screen; a result is returned only when the user taps try again or
        // close. An empty message leaves tvDescription's existing text in place.
        updateUI(binding.layoutFail, binding.fragmentView, binding.layoutProcessing)
        if (message.isNotEmpty()) {
            binding.tvDescription.text = message
        }
    }

    private fun collapsedFragmentView() {
        val params = binding.layoutFragmentView.layoutParams
        // Sets the real height to the collapsed dimension, so the view keeps that size once
        // clearAnimation removes the translation.
        params.height = resources.getDimensionPixelSize(R.dimen.collapsed_height)
        binding.layoutFragmentView.layoutParams = params
        binding.layoutFragmentView.requestLayout()
        binding.layoutFragmentView.clearAnimation()
    }

    /**
     * The gone views are hidden first, so a view passed in both places ends up visible.
     */
    private fun updateUI(visibleView: View, vararg goneViews: View) {
        goneViews.forEach { it.visibility = View.GONE }
        visibleView.visibility = View.VISIBLE
    }

    private fun toYDelta(): Float {
        return (binding.layoutFragmentView.height - resources.getDimensionPixelSize(R.dimen.collapsed_height)).toFloat()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops pending runnables so none of them runs against this view's binding after it is
        // destroyed.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            // Reports a cancellation, then also opens the fixed deep link through navigateToUrl.
            R.id.imvClose -> {
                returnResult(
                    isSuccess = false,
                    isCallAgain = false,
                    message = getString(R.string.payment_has_been_canceled)
                )
                navigateToUrl(
                    requireContext(), "online.drasavel.sdkgametest://p_mm_success"
                )
            }

            // isCallAgain set to true tells the parent to retry; no message is sent.
            R.id.btnTryAgain -> {
                returnResult(
                    isSuccess = false,
                    isCallAgain = true
                )
            }
        }
    }
}
