package online.drasavel.sdk.utils

import android.content.Context
import android.widget.Toast

import androidx.fragment.app.Fragment

fun String?.checkNull(): String = this ?: ""

fun Context.toast(message: String?, isLong: Boolean = false) {
    Toast.makeText(this, message.checkNull(), if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
}

fun Fragment.toast(message: String?, isLong: Boolean = false) {
    context?.toast(message, isLong)
}
