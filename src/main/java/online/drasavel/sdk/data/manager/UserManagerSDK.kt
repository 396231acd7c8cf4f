/*
 * Keeps the logged-in user, the last config and the login screens' remembered state in the
 * "UserManagerSDK" shared preferences. User and config are stored as JSON through
 * ApiClientSDK.json and decoded again on every read. Each read therefore returns a new object, and
 * changes to it are lost until it is stored again. Writes use apply, so later reads in the same
 * process already see them.
 */
package online.drasavel.sdk.data.manager

import android.content.Context

import online.drasavel.sdk.data.model.ConfigModel
import online.drasavel.sdk.data.model.UserModel
import online.drasavel.sdk.data.network.utils_network.ApiClientSDK

/**
 * The logged-in user, the last config and the login screens' remembered state, kept in shared
 * preferences.
 */
class UserManagerSDK(context: Context) {
    /**
     * The application context is used so that holding the preferences does not keep an activity
     * alive.
     */
    private val pref = context.applicationContext.getSharedPreferences("UserManagerSDK", Context.MODE_PRIVATE)

    /**
     * Null when no user is stored. Unknown JSON keys are ignored, but malformed JSON makes the
     * decode throw.
     */
    val user: UserModel?
        get() = pref.getString(KEY_USER, null)?.let { ApiClientSDK.json.decodeFromString(UserModel.serializer(), it) }

    val config: ConfigModel?
        get() = pref.getString(KEY_CONFIG, null)?.let { ApiClientSDK.json.decodeFromString(ConfigModel.serializer(), it) }

    val userNameLoginLast: String get() = pref.getString(KEY_USER_NAME_LAST, "") ?: ""
    val loginFailStatus: Int get() = pref.getInt(KEY_LOGIN_FAIL, 0)
    val loginPlayNowStatus: Boolean get() = pref.getBoolean(KEY_PLAY_NOW, false)

    fun storeUser(user: UserModel) {
        pref.edit().putString(KEY_USER, ApiClientSDK.json.encodeToString(UserModel.serializer(), user)).apply()
    }

    fun storeConfig(config: ConfigModel) {
        pref.edit().putString(KEY_CONFIG, ApiClientSDK.json.encodeToString(ConfigModel.serializer(), config)).apply()
    }

    fun storeUserNameLoginLast(userName: String) = pref.edit().putString(KEY_USER_NAME_LAST, userName).apply()
    fun storeLoginFailStatus(count: Int) = pref.edit().putInt(KEY_LOGIN_FAIL, count).apply()
    fun storeLoginPlayNowStatus(isPlayNow: Boolean) = pref.edit().putBoolean(KEY_PLAY_NOW, isPlayNow).apply()

    /**
     * True only for a stored user whose access token is non-empty; a stored user with an empty or
     * missing token counts as logged out.
     */
    fun isLogged(): Boolean = user?.accessToken?.isNotEmpty() == true

    fun clearUser() = pref.edit().remove(KEY_USER).apply()
    fun clearConfig() = pref.edit().remove(KEY_CONFIG).apply()

    /**
     * Removes the user and the play-now flag but keeps the config, the last user name and the fail
     * count. clearUser, by contrast, keeps the play-now flag.
     */
    fun logout() = pref.edit().remove(KEY_USER).remove(KEY_PLAY_NOW).apply()

    private companion object {
        const val KEY_USER = "user"
        const val KEY_CONFIG = "config"
        const val KEY_USER_NAME_LAST = "userNameLoginLast"
        const val KEY_LOGIN_FAIL = "loginFailStatus"
        const val KEY_PLAY_NOW = "loginPlayNowStatus"
    }
}
