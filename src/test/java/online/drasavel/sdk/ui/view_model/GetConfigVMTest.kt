/*
 * Calls GetConfigVM directly against the test server and checks what its response LiveData emits:
 * LOADING first, then SUCCESS with a config that points back at the local server. The request is
 * built from the base URL and app key in resources, the SDK version, the client OS, and a hash
 * over the current time.
 */
package online.drasavel.sdk.ui.view_model

import java.util.Date

import online.drasavel.sdk.R
import online.drasavel.sdk.TestServer
import online.drasavel.sdk.data.model.ConfigModel
import online.drasavel.sdk.data.model.data_api.DataConfigPostAPI
import online.drasavel.sdk.data.network.utils_network.Resource
import online.drasavel.sdk.data.network.utils_network.ServiceResponse
import online.drasavel.sdk.utils.ConstantSDK
import online.drasavel.sdk.utils.DateTimeUtilsSDK
import online.drasavel.sdk.utils.HashUtilsSDK

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GetConfigVMTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Started before each test so the config request has a server to reach.
     */
    @Before
    fun startServer() = TestServer.start()

    @Test
    fun configRequestReachesTheServersConfig() {
        // The same time value goes into data_time and into the hash, so the two agree.
        val time = DateTimeUtilsSDK.formatTimeToNumber(Date())
        val results = mutableListOf<Resource<ServiceResponse<ConfigModel>>>()
        val vm = GetConfigVM()
        // observeForever needs no lifecycle owner and collects every emission, the LOADING one
        // included.
        vm.response.observeForever { results += it }
        vm.callAPI(
            DataConfigPostAPI(
                api_path = app.getString(R.string.BASE_URL),
                app_key = app.getString(R.string.APP_KEY),
                version_name_game = ConstantSDK.VERSION_SDK,
                payment_type = ConstantSDK.CLIENT_OS,
                data_time = time,
                hashCodeConfig = HashUtilsSDK.getHashCodeConfig(app, time),
            )
        )
        val result = TestServer.awaitFinal(results)
        assertEquals(Resource.LOADING, results.first().status)
        assertEquals(Resource.SUCCESS, result.status)
        val config = result.data!!.data
        assertEquals("http://127.0.0.1:8765", config.domainApi)
        assertEquals("api/login", config.urlLogin)
        assertTrue(config.androidPKey.isNotEmpty())
        assertEquals(2, config.inputRegister.size)
    }
}
