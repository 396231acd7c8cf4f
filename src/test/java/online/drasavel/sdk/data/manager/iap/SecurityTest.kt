/*
 * Checks Security.verifyPurchase against an RSA key pair made for this test. The public key is
 * passed as NO_WRAP Base64, and purchases are signed locally with SHA1withRSA, so only the exact
 * signed JSON should verify. Robolectric supplies a working android.util.Base64 on the JVM.
 */
package online.drasavel.sdk.data.manager.iap

import android.util.Base64

import java.io.IOException
import java.security.KeyPairGenerator
import java.security.Signature

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecurityTest {
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private val publicKey = Base64.encodeToString(keys.public.encoded, Base64.NO_WRAP)
    private val purchase = """{"orderId":"GPA.1","productId":"online.drasavel.pack_1"}"""

    private fun sign(data: String) = Signature.getInstance("SHA1withRSA").run {
        initSign(keys.private)
        update(data.toByteArray())
        Base64.encodeToString(sign(), Base64.NO_WRAP)
    }

    @Test
    fun onlyAPurchaseSignedWithTheConfigsKeyIsValid() {
        assertTrue(Security.verifyPurchase(publicKey, purchase, sign(purchase)))
        // Reusing the old signature over an edited product id must fail, so the check covers the
        // whole payload.
        assertFalse(Security.verifyPurchase(publicKey, purchase.replace("pack_1", "pack_2"), sign(purchase)))
        assertFalse(Security.verifyPurchase(publicKey, purchase, ""))
    }

    /**
     * A key string that cannot be used makes verifyPurchase throw an IOException instead of
     * returning false.
     */
    @Test(expected = IOException::class)
    fun aKeyThatIsNoKeyIsAnError() {
        Security.verifyPurchase("bm90IGEga2V5", purchase, sign(purchase))
    }
}
