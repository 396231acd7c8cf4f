/*
 * Builds platform AlertDialogs from builders whose setters return the builder, so calls chain
 * before show or build. ShowMessage and its confirm subclass report button taps through
 * EventMessage, whose methods all default to empty so a listener overrides only what it needs; the
 * update popup lists server-given buttons and reports through EventPopup. Nothing appears until
 * show or build runs, and each run makes a new dialog.
 */
package online.drasavel.sdk.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.widget.Button
import android.widget.LinearLayout

import online.drasavel.sdk.R
import online.drasavel.sdk.data.model.CheckUpdateButtonModel

/**
 * The SDK's dialogs: a message, a confirm, and the check-update popup.
 */
object AppMessage {

    /**
     * What a dialog reports. The confirm button calls onYes, onPositive and onClickConfirm; the
     * cancel button onNegative and onClickCancel.
     */
    interface EventMessage {
        fun onYes() {}
        fun onPositive() {}
        fun onNegative() {}
        fun onClickConfirm() {}
        fun onClickCancel() {}
    }

    /**
     * Both callbacks default to empty; onClosePopup comes only from cancelling the popup, never
     * from one of its buttons.
     */
    interface EventPopup {
        fun onClick(isUpdate: Boolean) {}
        fun onClosePopup() {}
    }

    /**
     * A message with a confirm button, and a cancel button only when setHideCancel(false) asks for it.
     */
    open class ShowMessage(private val context: Context) {
        private var title = ""
        private var message = ""
        private var textConfirm = context.getString(R.string.confirm)
        private var textCancel = context.getString(R.string.cancel)
        /**
         * True by default, so a plain ShowMessage has a single button.
         */
        private var hideCancel = true
        private var listener: EventMessage? = null

        fun setTitle(title: String) = apply { this.title = title }
        fun setMessage(message: String) = apply { this.message = message }
        fun setTextConfirm(text: String) = apply { textConfirm = text }
        fun setTextCancel(text: String) = apply { textCancel = text }
        fun setHideCancel(hide: Boolean) = apply { hideCancel = hide }
        fun setListener(listener: EventMessage) = apply { this.listener = listener }

        /**
         * Not cancelable, so back does nothing and only a button closes it; with no listener the
         * taps just dismiss.
         */
        fun show() {
            val builder = AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(textConfirm) { _, _ ->
                    listener?.onYes()
                    // Each confirm tap calls all three in this order, so a listener overriding two
                    // of them runs both.
                    listener?.onPositive()
                    listener?.onClickConfirm()
                }
            if (!hideCancel) builder.setNegativeButton(textCancel) { _, _ ->
                listener?.onNegative()
                listener?.onClickCancel()
            }
            builder.show()
        }

        /**
         * Same as show; both build a new dialog on each call.
         */
        fun build() = show()
    }

    /**
     * A question with confirm and cancel.
     */
    class ShowMessageConfirm(context: Context) : ShowMessage(context) {
        /**
         * Turns cancel on at construction; a later setHideCancel(true) still hides it again.
         */
        init { setHideCancel(false) }
    }

    class ShowPopupCheckUpdate {

        /**
         * One button per entry of the server's list; a button with isUpdate 1 reports
         * onClick(true). Closing the popup otherwise reports onClosePopup.
         */
        class Builder(private val activity: Activity) {
            private var title = ""
            private var message = ""
            private var buttons: List<CheckUpdateButtonModel> = emptyList()
            private var listener: EventPopup? = null

            fun setTitle(title: String) = apply { this.title = title }
            fun setMessage(message: String) = apply { this.message = message }
            fun setListButtonAction(buttons: List<CheckUpdateButtonModel>) = apply { this.buttons = buttons }
            fun setListener(listener: EventPopup) = apply { this.listener = listener }

            /**
             * Unlike ShowMessage this dialog stays cancelable, so back cancels it and the cancel
             * listener reports onClosePopup.
             */
            fun build() {
                val layout = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
                val dialog = AlertDialog.Builder(activity).setTitle(title).setMessage(message).setView(layout)
                    .setOnCancelListener { listener?.onClosePopup() }
                    .create()
                buttons.forEach { model ->
                    layout.addView(Button(activity).apply {
                        text = model.title
                        setOnClickListener {
                            // Dismissing does not fire the cancel listener, so a button reports
                            // only onClick; isUpdate 1 gives true, 0 or any other value false.
                            dialog.dismiss()
                            listener?.onClick(model.isUpdate == 1)
                        }
                    })
                }
                dialog.show()
            }
        }
    }
}
