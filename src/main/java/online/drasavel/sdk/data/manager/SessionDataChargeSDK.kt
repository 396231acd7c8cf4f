/*
 * Stores a single SessionChargeModel as JSON in a private SharedPreferences file, reached through
 * one process-wide instance from getInstance. init must run before any get or set, because the
 * preferences, editor and Gson fields are lateinit and throw if used unset.
 */
package online.drasavel.sdk.data.manager

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import online.drasavel.sdk.data.model.SessionChargeModel

class SessionDataChargeSDK {
    private lateinit var mPref: SharedPreferences
    private lateinit var mEditor: SharedPreferences.Editor
    private lateinit var mGson: Gson
    private val PREF_NAME = "SessionDataCharge"
    private val dataCharge = "SessionDataCharge"

    fun init(context: Context) {
        mPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        mEditor = mPref.edit()
        mGson = Gson()
    }

    private object Holder {
        val instance = SessionDataChargeSDK()
    }

    companion object {
        @JvmStatic
        fun getInstance(): SessionDataChargeSDK {
            return Holder.instance
        }
    }

    fun getSessionDataCharge(): SessionChargeModel {
        val json = mPref.getString(dataCharge, "")
        // An absent or empty stored value yields a default SessionChargeModel without parsing.
        return if (json.isNullOrEmpty()) {
            SessionChargeModel()
        } else {
            mGson.fromJson(json, SessionChargeModel::class.java)
        }
    }

    fun setSessionDataCharge(value: SessionChargeModel) {
        val json = mGson.toJson(value)
        if (json.isNullOrEmpty()) {
            mEditor.putString(dataCharge, null).commit()
        } else {
            // commit writes synchronously, so the caller blocks until the value is stored.
            mEditor.putString(dataCharge, json).commit()
        }
    }
}
