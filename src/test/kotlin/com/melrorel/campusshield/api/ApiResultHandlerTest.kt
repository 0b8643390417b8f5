/*
 * Runs safeApiCall end to end over real HTTP. setUp starts a local MockWebServer, points the
 * base-URL system property at it and sets a token; tearDown restores both. Each test queues
 * responses and checks what safeApiCall returns. On success it also checks the path, header and
 * body the request carried.
 */
package com.melrorel.campusshield.api

import com.melrorel.campusshield.models.BasicResponse
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * safeApiCall through the app's own client (getMelroRelApi after configureMobileAuthToken), pointed
 * at a MockWebServer by the base-URL setting; the setting and client are put back afterwards.
 */
@RunWith(RobolectricTestRunner::class)
class ApiResultHandlerTest {
    private val server = MockWebServer()
    private val setting = "campusshield.api.url"
    private var savedUrl: String? = null

    @Before
    fun setUp() {
        // Port 0 lets the system choose a free port; server.url then reports the port it chose.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        savedUrl = System.getProperty(setting)
        System.setProperty(setting, server.url("/").toString())
        MelroRelApiService.configureMobileAuthToken("tok123")
    }

    @After
    fun tearDown() {
        server.shutdown()
        // Restores the earlier value, or removes the property if there was none, so later tests
        // don't reach this stopped server.
        if (savedUrl == null) System.clearProperty(setting) else System.setProperty(setting, savedUrl!!)
        MelroRelApiService.configureMobileAuthToken("")
    }

    private fun setPin() = runBlocking {
        ApiResultHandler().safeApiCall({ MelroRelApiService.getMelroRelApi().setSecurePinAsync("1234").await() }, "Error setting pin")
    }

    @Test
    fun aSuccessGivesTheBodyFromTheCurrentClient() {
        server.enqueue(MockResponse().setBody("""{"success":true}"""))

        // The parsed body comes back as a BasicResponse equal to one built by hand.
        assertEquals(BasicResponse(true), setPin())
        val request = server.takeRequest()
        assertEquals("/Mobile/SetSecurePin", request.path)
        // The header is the scheme word 911Auth followed by the token set in setUp.
        assertEquals("911Auth tok123", request.getHeader("Authorization"))
        // The PIN is sent form-encoded in the request body.
        assertEquals("pin=1234", request.body.readUtf8())
    }

    @Test
    fun anErrorStatusAnUnreadableBodyAndADeadConnectionGiveNull() {
        // A 500 status gives null even though its body would parse as a success.
        server.enqueue(MockResponse().setResponseCode(500).setBody("""{"success":true}"""))
        assertNull(setPin())

        server.enqueue(MockResponse().setBody("not json"))
        assertNull(setPin())

        server.shutdown()
        // With the server shut down, the raw call still returns a Response, asserted to carry code
        // 418, and does not throw; safeApiCall must still give null.
        val raw = runBlocking { MelroRelApiService.getMelroRelApi().setSecurePinAsync("1234").await() }
        assertEquals(418, raw.code())
        assertNull(setPin())
    }
}
