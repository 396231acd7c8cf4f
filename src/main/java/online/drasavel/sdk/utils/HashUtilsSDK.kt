/*
 * Builds HMAC-SHA256 request signatures and AES-encrypts or decrypts strings, taking the key for
 * both from a native function in the library loaded when the object is first used. Each
 * getHashCode method joins its fields with no separator, puts the time value last, and passes the
 * result with the native key to hashCode256, which returns lowercase hex. encryptAES and
 * decryptAES derive a 32-byte AES key from the same native string and carry the ciphertext as
 * Base64.
 */
package online.drasavel.sdk.utils

import android.content.Context
import android.util.Base64
import java.security.MessageDigest
import java.util.Formatter
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import online.drasavel.sdk.R

object HashUtilsSDK {
    private const val HMAC_SHA256 = "HmacSHA256"
    private const val MD5 = "MD5"
    private const val AES = "AES"

    /**
     * This runs once, on first access to the object. The external getSecretKey can only be called
     * after this library has been loaded.
     */
    init {
        System.loadLibrary("sdk")
    }

    /**
     * The key and the input are encoded as UTF-8, and the 32-byte MAC becomes 64 hex characters.
     */
    fun hashCode256(input: String, key: String): String {
        val secretKeySpec = SecretKeySpec(key.toByteArray(), HMAC_SHA256)
        val mac = Mac.getInstance(HMAC_SHA256)
        mac.init(secretKeySpec)
        val hmacData = mac.doFinal(input.toByteArray())
        return toHexString(hmacData)
    }

    fun hashCodeMD5(input: String): String {
        val md = MessageDigest.getInstance(MD5)
        md.update(input.toByteArray())
        val digest = md.digest()
        return toHexString(digest)
    }

    private fun toHexString(bytes: ByteArray): String {
        val formatter = Formatter()
        // Formatter prints a negative byte as unsigned, so -1 becomes ff and 10 becomes 0a, always
        // two characters per byte.
        for (b in bytes) {
            formatter.format("%02x", b)
        }
        return formatter.toString()
    }

    private external fun getSecretKey(): String?

    // region AlgorithmHashSDK
    fun getHashCodeConfig(context: Context?, dateTime: String): String {
        // When context is null, the safe call gives null and Kotlin's nullable string plus puts
        // the text null at the start of the message.
        return hashCode256(context?.getString(R.string.APP_KEY) + ConstantSDK.VERSION_SDK + dateTime, getSecretKey().checkNull())
    }

    fun getHashCodeLoginFB(context: Context?, accessToken: String, userId: String, dateTime: String): String {
        return hashCode256(accessToken + userId + dateTime, getSecretKey().checkNull())
    }

    fun getHashCodeLoginGG(context: Context?, idToken: String, googleId: String, dateTime: String): String {
        return hashCode256(idToken + googleId + dateTime, getSecretKey().checkNull())
    }

    fun getHashCodeLoginQuickDevice(context: Context?, deviceId: String, dateTime: String): String {
        return hashCode256(deviceId + ConstantSDK.CLIENT_OS + dateTime, getSecretKey().checkNull())
    }

    fun getHashCodeLogin(context: Context?, userName: String, password: String, dateTime: String): String {
        return hashCode256(userName + password + dateTime, getSecretKey().checkNull())
    }

    fun getHashCodeGetUser(context: Context?, accessToken: String, dateTime: String): String {
        return hashCode256(accessToken + dateTime, getSecretKey().checkNull())
    }

    fun getHashCodeRegister(context: Context?, userName: String, password: String, dateTime: String): String {
        // This uses the same layout as getHashCodeLogin, so identical credentials and time give
        // identical digests.
        return hashCode256(userName + password + dateTime, getSecretKey().checkNull())
    }

    fun getHashCodeForgotPassword(context: Context?, email: String, dateTime: String): String {
        return hashCode256(email + dateTime, getSecretKey().checkNull())
    }

    fun getHashCodeSyncAccount(
        context: Context?, deviceId: String, userName: String, password: String, dateTime: String
    ): String {
        // Reordering these fields changes the digest. For example, swapping deviceId and userName
        // produces a different signature for the same inputs.
        return hashCode256(deviceId + userName + password + dateTime, getSecretKey().checkNull())
    }

    fun getHashCodeGetListDefinePackage(context: Context, accessToken: String, dateTime: String): String {
        return hashCode256(accessToken + dateTime, getSecretKey().checkNull())
    }

    fun getHashCodeGetCreateTrans(context: Context?, accessToken: String, packageId: String, deviceId: String, dateTime: String): String {
        return hashCode256(accessToken + packageId + deviceId + dateTime, getSecretKey().checkNull())
    }

    fun getHashCodeGetChargeToGame(
        context: Context?, accessToken: String, orderId: String, orderIDIAP: String, productId: String, dateTime: String
    ): String {
        return hashCode256(accessToken + orderId + orderIDIAP + productId + dateTime, getSecretKey().checkNull())
    }

    fun getHashCodeIAPTrack(
        context: Context?, deviceID: String, clientOS: String, clientIP: String, time: String
    ): String {
        return hashCode256(deviceID + clientOS + clientIP + time, getSecretKey().checkNull())
    }

    fun getHashCodeGetCheckUpdate(
        context: Context, appKey: String, versionSDK: String, versionBuild: String, clientOS: String, dateTime: String
    ): String {
        return hashCode256(appKey + versionSDK + versionBuild + clientOS + dateTime, getSecretKey().checkNull())
    }

    /**
     * A string of 32 or more characters keeps only its last 32. A shorter one is padded with x, so
     * abc becomes abc plus 29 x characters. The UTF-8 bytes are then never fewer than 32, and
     * copyOf(32) cuts any extra bytes from multi-byte characters, which fixes the key at 32 bytes
     * and selects AES-256.
     */
    private fun getSecretKeyFromString(str: String): SecretKeySpec {
        val keyBytes = if (str.length >= 32) {
            str.takeLast(32).toByteArray()
        } else {
            str.padEnd(32, 'x').toByteArray()
        }
        return SecretKeySpec(keyBytes.copyOf(32), AES)
    }

    fun encryptAES(data: String): String {
        val secretKey: SecretKeySpec = getSecretKeyFromString(getSecretKey().checkNull())
        val cipher: Cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey)
        val encryptedData: ByteArray = cipher.doFinal(data.toByteArray())
        // Base64.DEFAULT inserts line breaks into long output. decryptAES decodes with the same
        // flag, so it accepts this form.
        return Base64.encodeToString(encryptedData, Base64.DEFAULT)
    }

    fun decryptAES(encryptedData: String?): String {
        try {
            val secretKey: SecretKeySpec = getSecretKeyFromString(getSecretKey().checkNull())
            val cipher: Cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, secretKey)
            val decryptedData: ByteArray = cipher.doFinal(Base64.decode(encryptedData, Base64.DEFAULT))
            return String(decryptedData)
        } catch (ignored: Exception) {}
        return ""
    }
    // endregion
}
