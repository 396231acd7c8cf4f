/*
 * Starts the stub server, runs initSDK as the game calls it and checks what it leaves behind: the
 * package's version name and code, a GetConfigVM in Koin, no access token, Adjust enabled, and
 * finally a stored config that points at the stub server.
 */
package online.drasavel.sdk.ui

import com.adjust.sdk.Adjust

import online.drasavel.sdk.TestServer
import online.drasavel.sdk.data.manager.UserManagerSDK
import online.drasavel.sdk.ui.view_model.GetConfigVM

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SDKManagerInitTest {

    @Test
    fun initSDKStartsEveryPartAndFetchesTheConfig() {
        TestServer.start()
        val app = RuntimeEnvironment.getApplication()
        TestServer.initSDK(app)

        assertEquals("1.5", SDKManager.versionNameGame)
        assertEquals("9", SDKManager.versionCodeGame)
        assertNotNull(GlobalContext.get().get<GetConfigVM>())
        // With nobody logged in, getAccessToken gives an empty string rather than null.
        assertEquals("", SDKManager.getAccessToken())
        assertTrue(Adjust.isEnabled())

        // initSdkCoroutine stores the server's config when none is stored.
        val config = TestServer.awaitValue { UserManagerSDK(app).config }
        assertEquals("http://127.0.0.1:8765", config.domainApi)
    }
}
