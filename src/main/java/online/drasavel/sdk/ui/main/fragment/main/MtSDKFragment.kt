/*
 * Shows a payment-method picker for one transaction and returns the user's choice to the parent
 * fragment. newInstance stores the TransactionModel as JSON in the arguments. initValue builds the
 * list adapter, then parses that JSON, fills the header and preselects the method marked selected.
 * After a one-second delay it reveals the list or reports an error. The fields idChecked,
 * paymentUrl and amount hold the current choice: the preselection loop and the adapter callback
 * write them, and the confirm button reads them. Each result sent back goes through
 * handleResultMt.
 */
package online.drasavel.sdk.ui.main.fragment.main

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import online.drasavel.sdk.R
import online.drasavel.sdk.data.model.MethodModel
import online.drasavel.sdk.data.model.TransactionModel
import online.drasavel.sdk.databinding.FragmentMtSdkBinding
import online.drasavel.sdk.ui.adapter.AdapterRCVDialog
import online.drasavel.sdk.ui.base.BaseFragmentSDK
import online.drasavel.sdk.utils.checkNull
import online.drasavel.sdk.utils.removeNonNumeric
import online.drasavel.sdk.utils.toast
import online.drasavel.sdk.utils.ImageLoader

class MtSDKFragment : BaseFragmentSDK<FragmentMtSdkBinding>(), View.OnClickListener {
    private lateinit var adapter: AdapterRCVDialog
    private val handler = Handler(Looper.getMainLooper())
    var idChecked = 0
    var paymentUrl = ""
    var amount = 0L
    override val bindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> FragmentMtSdkBinding
        get() = FragmentMtSdkBinding::inflate

    /**
     * initRCV must run first, because initData calls setIdChecked and setData on the lateinit
     * adapter and would throw if it were not yet assigned.
     */
    override fun initValue(view: View, savedInstanceState: Bundle?) {
        initRCV()
        init()
        initEventClick()
    }

    private fun initRCV() {
        binding.recycleView.layoutManager = LinearLayoutManager(context)
        binding.recycleView.setHasFixedSize(true)
        // idChecked is still 0 here, so the adapter starts with nothing checked; a preselected id
        // arrives later through setIdChecked.
        adapter = AdapterRCVDialog(
            requireContext(), idChecked,
            object : AdapterRCVDialog.EventRecyclerView {
                override fun onItemSelected(data: MethodModel, position: Int) {
                    idChecked = data.id
                    paymentUrl = data.url
                    // tvAm shows the original text, while amount keeps the Long that
                    // removeNonNumeric derives from it for the result bundle.
                    amount = removeNonNumeric(data.am)
                    binding.tvAm.text = data.am
                }
            }
        )
        binding.recycleView.adapter = adapter
    }

    private fun init() {
        // The arguments are expected to hold the JSON string written under "keyData" by
        // newInstance.
        val data = Gson().fromJson(
            arguments?.getString("keyData"),
            object : TypeToken<TransactionModel>() {}.type
        ) as TransactionModel
        initData(data)

        // Show the method list after a short loading delay
        handler.postDelayed({
            // This runs one second later on the main looper; onDestroyView clears it, so it never
            // runs after the view is destroyed.
            if (data.chDr != null) {
                binding.layoutLoadingMethod.visibility = View.INVISIBLE
                binding.recycleView.visibility = View.VISIBLE
            } else {
                handleResultMt(msg = getString(R.string.there_was_an_error))
            }
        }, 1000)
    }

    private fun initData(data: TransactionModel) {
        val ai = context?.applicationInfo
        val pm = context?.packageManager
        val applicationName =
            if (ai != null && pm != null) {
                pm.getApplicationLabel(ai)
            } else null

        data.chDr?.let {
            // Stays "0" when no method is preselected, so the shown amount and amount default to
            // zero.
            var amountText = "0"
            // Only the first method with selected == 1 is taken, and break skips any later flagged
            // ones. With none flagged, idChecked and paymentUrl keep their earlier values.
            for (mth in it.mth) {
                if (mth.selected == 1) {
                    idChecked = mth.id
                    paymentUrl = mth.url
                    adapter.setIdChecked(mth.id)
                    amountText = mth.am
                    break
                }
            }
            amount = removeNonNumeric(amountText)
            ImageLoader.loadImage(it.ic, binding.imvApp)
            binding.tvName.text = data.id
            binding.tvAm.text = amountText
            // When the context is gone, applicationName is null and toString turns it into the
            // text "null" before checkNull sees it.
            binding.tvAppName.text = applicationName.toString().checkNull()
            adapter.setData(it.mth)
        } ?: handleResultMt(msg = getString(R.string.there_was_an_error))
    }

    private fun initEventClick() {
        binding.imvClose.setOnClickListener(this)
        binding.btnConfirm.setOnClickListener(this)
        binding.layoutClose.setOnClickListener {
            handleResultMt(msg = getString(R.string.payment_has_been_canceled))
        }
        binding.layoutMethod.setOnClickListener {
        }
    }

    /**
     * Callers pass only msg for cancel and error, so the defaults fill the rest; confirm passes
     * all four values.
     */
    private fun handleResultMt(
        isSuccess: Boolean = false,
        msg: String = "",
        paymentUrl: String = "",
        amount: Long = 0L
    ) {
        // All outcomes go to the parent under "MT_RESULT"; cancel and error paths send isSuccess
        // false, an empty paymentUrl and amount 0.
        parentFragmentManager.setFragmentResult("MT_RESULT", Bundle().apply {
            putBoolean("keyIsSuccess", isSuccess)
            putString("keyMessage", msg)
            putString("keyStr", paymentUrl)
            putLong("keyAm", amount)
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A null token removes every pending callback on this handler, including the delayed
        // reveal.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.imvClose -> handleResultMt(msg = getString(R.string.payment_has_been_canceled))
            R.id.btnConfirm -> {
                // Both a nonzero id and a non-empty url are required. For example, a method with
                // id 5 but an empty url still shows the toast.
                if (idChecked != 0 && paymentUrl.checkNull().isNotEmpty()) {
                    handleResultMt(true, "", paymentUrl, amount)
                } else {
                    toast(getString(R.string.you_have_not_selected_a_payment_method))
                }
            }
        }
    }

    companion object {
        fun newInstance(
            data: TransactionModel
        ): MtSDKFragment {
            val fragment = MtSDKFragment()
            val bundle = Bundle()
            // The model travels as a JSON string, so it needs no Parcelable support; init parses
            // it back with Gson.
            bundle.putString("keyData", Gson().toJson(data))
            fragment.arguments = bundle
            return fragment
        }
    }
}
