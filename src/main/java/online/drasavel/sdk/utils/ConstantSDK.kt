/*
 * Holds compile-time string constants shared across the SDK. These are the version and OS values
 * that HashUtilsSDK mixes into request signatures, the log tags, and nested holder classes whose
 * companion objects group keys for screens, intents, data types, events, results, input types, URL
 * prefixes and messaging topics. Each value is a const val and is inlined where it is used, so
 * changing one takes effect only after the code that reads it is rebuilt.
 */
package online.drasavel.sdk.utils

object ConstantSDK {
    /**
     * This value is concatenated into the config signature in HashUtilsSDK.getHashCodeConfig, so
     * changing it changes that digest for the same app key and time.
     */
    const val VERSION_SDK = "1.0.3"
    /**
     * This value sits between the device id and the time in the quick-device login signature.
     */
    const val CLIENT_OS = "android"
    const val CLIENT_IP = ""

    /**
     * The holder classes carry no state. Their companion objects let callers write
     * ConstantSDK.KeyScreen.keyScreenLogin without creating an instance.
     */
    class KeyScreen {
        companion object {
            const val keyFragmentSDK = "keyFragmentSDK"
            const val keyScreenEvent = "keyScreenEvent"
            const val keyScreenEventDetail = "keyScreenEventDetail"
            const val keyScreenLogin = "keyScreenLogin"
            const val keyScreenRegister = "keyScreenRegister"
            const val keyScreenForgotPassword = "keyScreenForgotPassword"
            const val keyScreenSyncAccount = "keyScreenSyncAccount"
            const val keyScreenLoginAccount = "keyScreenLoginAccount"
            const val keyMt = "keytMt"
        }
    }

    class KeyIntent {
        companion object {
            const val keyScreenAction = "keyScreenAction"
            const val keyScreenActionActive = "keyScreenActionActive"
            const val keyAm = "keyAm"
            const val keyData = "keyData"
            const val keyStr = "keyStr"
            const val keyIsSuccess = "keyIsSuccess"
            const val keyMessage = "keyMessage"
            const val keyIsCallAgain = "keyIsCallAgain"
            const val keyIsRefreshUserEvent = "keyIsRefreshUserEvent"
            const val keyIsRefreshUserPayment = "keyIsRefreshUserPayment"
            const val keySetBrowser = "keySetBrowser"
            const val keyUrl = "keyUrl"
            const val keyDataType = "keyDataType"
        }
    }

    /**
     * DataType and TypeEvent hold parallel sets of four names. The values are plain strings, so
     * matching depends on exact text.
     */
    class DataType {
        companion object {
            const val CONFIG = "CONFIG"
            const val LOGIN = "LOGIN"
            const val REGISTER = "REGISTER"
            const val REFRESH_USER = "REFRESH_USER"
        }
    }

    class TypeEvent {
        companion object {
            const val GET_DATA_CONFIG = "GET_DATA_CONFIG"
            const val GET_DATA_LOGIN = "GET_DATA_LOGIN"
            const val GET_DATA_REGISTER = "GET_DATA_REGISTER"
            const val GET_DATA_REFRESH_USER = "GET_DATA_REFRESH_USER"
        }
    }

    class KeyResult {
        companion object {
            const val FRAGMENT_SDK_RESULT = "FRAGMENT_SDK_RESULT"
            const val MT_RESULT = "MT_RESULT"
            /**
             * The values of these two constants are short codes that differ from the constant
             * names, so code that compares results must use the constants rather than the names.
             */
            const val HOST_FAIL = "p_mm_error"
            const val HOST_SUCCESS = "p_mm_success"
        }
    }

    class KeyInputType {
        companion object {
            const val NUMBER = "NUMBER"
            const val PHONE_NUMBER = "PHONENUMBER"
            const val EMAIL = "EMAIL"
            const val DATE = "DATE"
            const val READ_TEXT = "READTEXT"
            const val RADIO = "RADIO"
        }
    }

    /**
     * These are scheme prefixes and two full URLs. The three close entries share one custom scheme
     * and differ only in their path.
     */
    class KeyUrl {
        companion object {
            const val PRIVATE = "privatecmn://"
            const val PUBLIC = "publiccmn://"
            const val CLOSE = "cmn://close"
            const val CLOSE_SUCCESS = "cmn://close_success"
            const val CLOSE_ERROR = "cmn://close_error"
            const val DEFAULT = "https://"
            const val MAIL = "mailto:"
            const val TEL = "tel:"
            const val CLOSE_BANNER = "https://apisdk.sdkvendor.example/close"
        }
    }

    class KeyTopicFCM {
        companion object {
            const val KeyAndroidTest = "AndroidTest"
            const val KeyAll = "All"
        }
    }

    const val LOG_TAG_ERROR = "[SDK_LOG_ERROR]"

    /**
     * AdjustUtilsSDK logs every event token under this tag.
     */
    const val LOG_TAG_ADJUST = "[SDK_LOG_ADJUST]"

    const val LOG_TAG = "[SDK_LOG_DEBUG]"
    const val ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID"
}
