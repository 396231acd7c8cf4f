/*
 * Gives fragments a view-binding lifecycle and shared helpers for loading dialogs, the keyboard
 * and network checks. onCreateView builds the subclass's binding through bindingInflater and
 * stores it. onViewCreated then hands control to initValue, and onDestroyView hides any loading
 * dialog and drops the binding. The binding getter is therefore usable only between onCreateView
 * and onDestroyView.
 */
package online.drasavel.sdk.ui.base

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding

import online.drasavel.sdk.ui.main.activity.MainSDKActivity
import online.drasavel.sdk.utils.showLoadingDialog
import online.drasavel.sdk.utils.internet.NetworkUtils

abstract class BaseFragmentSDK<VB : ViewBinding> : Fragment() {

    /**
     * Typed as the base ViewBinding and cast to VB on read, so it can be set to null when the view
     * is destroyed.
     */
    private var _binding: ViewBinding? = null

    /**
     * Only valid while the view exists: after onDestroyView the backing field is null and this
     * cast fails.
     */
    @Suppress("UNCHECKED_CAST")
    val binding: VB
        get() = _binding as VB

    abstract val bindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> VB

    private var mProgressDialog: Dialog? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned root itself.
        _binding = bindingInflater(inflater, container, false)
        return requireNotNull(_binding).root
    }

    abstract fun initValue(view: View, savedInstanceState: Bundle?)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Subclasses do their setup here, once the view and binding exist.
        initValue(view, savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The dialog is dismissed before the binding is dropped, so a dialog shown by this
        // fragment does not outlive its view.
        hideLoading()
        _binding = null
    }

    protected fun isNetworkConnected(): Boolean {
        // Without an attached activity there is no context to check, so the result is false.
        return activity?.let { NetworkUtils.isNetworkConnected(it.applicationContext) } ?: false
    }

    protected open fun hideKeyboard() {
        try {
            activity?.let {
                val inputMethodManager =
                    it.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                if (it.currentFocus != null) {
                    inputMethodManager.hideSoftInputFromWindow(it.currentFocus!!.windowToken, 0)
                }
            }
        } catch (ignored: Exception) {
        }
    }

    fun getMainSDKActivity(): MainSDKActivity {
        return activity as MainSDKActivity
    }

    open fun showLoading() {
        // Returns early while a dialog is visible, so repeated calls show only one; a dialog that
        // is no longer showing is replaced.
        if (mProgressDialog != null && mProgressDialog!!.isShowing) return
        hideLoading()
        // No new dialog is made while the fragment is being removed; with no attached activity the
        // field becomes null.
        if (!isRemoving) mProgressDialog = activity?.let { showLoadingDialog(it) }
    }

    open fun hideLoading() {
        if (mProgressDialog != null && mProgressDialog!!.isShowing) {
            mProgressDialog!!.cancel()
        }
    }

    protected open fun showKeyboard(view: View?) {
        view?.requestFocus()
        activity?.let {
            val inputMethodManager =
                it.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            view?.let { v -> inputMethodManager.showSoftInput(v, InputMethodManager.SHOW_FORCED) }
        }
    }
}
