/*
 * Formats and splits dates with SimpleDateFormat. One method turns a Date into a digit-only
 * timestamp, and three helpers parse a dd-MM-yyyy birthday and return its year, month or day as
 * zero-padded text. A new formatter is built on every call, so no instance is shared.
 */
package online.drasavel.sdk.utils

import android.annotation.SuppressLint
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateTimeUtilsSDK {
    /**
     * This pattern yields 14 digits: the year, then two digits each for month, day, 24-hour hour,
     * minute and second, in the default time zone.
     */
    private const val TIME_DATE_FORMAT = "yyyyMMddHHmmss"
    fun formatTimeToNumber(date: Date): String {
        var sdf = SimpleDateFormat(TIME_DATE_FORMAT, Locale.US)
        return sdf.format(date.time)
    }

    @SuppressLint("SimpleDateFormat")
    fun getYearFromBirthDay(date: String?): String {
        // Null input returns an empty string. Text that does not match dd-MM-yyyy also returns an
        // empty string, because the ParseException is swallowed.
        if (date == null) return ""
        var strTmp = ""
        val sdf = SimpleDateFormat("dd-MM-yyyy")
        try {
            strTmp = SimpleDateFormat("yyyy").format(sdf.parse(date) ?: "")
        } catch (e: ParseException) {
        }
        return strTmp
    }

    @SuppressLint("SimpleDateFormat")
    fun getMonthFromBirthDay(date: String?): String {
        if (date == null) return ""
        var strTmp = ""
        val sdf = SimpleDateFormat("dd-MM-yyyy")
        try {
            strTmp = SimpleDateFormat("MM").format(sdf.parse(date) ?: "")
        } catch (e: ParseException) {
        }
        return strTmp
    }

    @SuppressLint("SimpleDateFormat")
    fun getDayFromBirthDay(date: String?): String {
        if (date == null) return ""
        var strTmp = ""
        val sdf = SimpleDateFormat("dd-MM-yyyy")
        try {
            strTmp = SimpleDateFormat("dd").format(sdf.parse(date) ?: "")
        } catch (e: ParseException) {
        }
        return strTmp
    }
}
