package online.drasavel.sdk.data.manager

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import online.drasavel.sdk.data.model.ChargeToGameModel

/**
 * Session values kept across runs: the CP code from the Adjust click label, the debug-log flag
 * and the purchases sent to charge to game.
 */
class SessionManagerSDK private constructor() {
    private lateinit var mPref: SharedPreferences
    private val mGson = Gson()

    fun init(context: Context) {
        mPref = context.getSharedPreferences("SessionManagerSDK", Context.MODE_PRIVATE)
    }

    val sessionDataCPCode: String get() = mPref.getString(KEY_CP_CODE, "") ?: ""

    fun setSessionDataCPCode(value: String) = mPref.edit().putString(KEY_CP_CODE, value).apply()

    val sessionIsDebugAPI: Boolean get() = mPref.getBoolean(KEY_DEBUG, false)

    fun setSessionIsDebugAPI(value: Boolean) = mPref.edit().putBoolean(KEY_DEBUG, value).apply()

    val listChargeToGame: List<ChargeToGameModel>
        get() = mPref.getString(KEY_CHARGE, null)?.let {
            mGson.fromJson<List<ChargeToGameModel>>(it, object : TypeToken<List<ChargeToGameModel>>() {}.type)
        } ?: emptyList()

    /**
     * Keeps the purchase once: a purchase with the same Play order id replaces the earlier one.
     */
    fun handleAddItemChargeToGame(item: ChargeToGameModel) {
        val list = listChargeToGame.filter { it.orderIDIAP != item.orderIDIAP } + item
        mPref.edit().putString(KEY_CHARGE, mGson.toJson(list)).apply()
    }

    companion object {
        private const val KEY_CP_CODE = "sessionDataCPCode"
        private const val KEY_DEBUG = "sessionIsDebugAPI"
        private const val KEY_CHARGE = "listChargeToGame"

        val instance = SessionManagerSDK()
    }
}
