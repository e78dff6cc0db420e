/*
 * Runs whole dictations through KeyboardHost with a MockWebServer as the backend. The dispatcher
 * answers /v1/health with an empty 200, which a latch can hold back. It records every other
 * request and returns whatever reply holds at that moment. setUp points the backend URL in Prefs
 * at the server and grants the microphone; tearDown stops the server and clears the fake audio
 * source.
 */
package ai.writeup

import android.Manifest
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class WriteUpImeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private val transcribeRequests = mutableListOf<RecordedRequest>()
    private var reply = MockResponse()
    /**
     * A count of zero lets the health reply go at once; a test sets it to one to hold the reply
     * for up to 10 seconds.
     */
    private var healthHeld = CountDownLatch(0)

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.path == "/v1/health") return MockResponse().also { healthHeld.await(10, TimeUnit.SECONDS) }
                transcribeRequests += request
                return reply
            }
        }
        server.start()
        Prefs.setBackendUrl(app, server.url("/").toString())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @After
    fun tearDown() {
        server.shutdown()
        ShadowAudioRecord.clearSource()
    }

    /** One whole dictation of [pcm] answered by [response]; returns the status it ends on. */
    private fun KeyboardHost.dictate(pcm: ByteArray, response: MockResponse): String {
        reply = response
        speak(pcm)
        stop()
        awaitReply()
        return status()
    }

    @Test
    fun dictationSendsTheRecordingAndCommitsTheText() {
        Prefs.setToken(app, "tok")
        Prefs.setMode(app, Backend.MODE_CODEMIX)
        Prefs.setProvider(app, Backend.PROVIDER_AZURE)
        val host = KeyboardHost()
        reply = MockResponse().setBody("""{"text": " hello world "}""")
        // 32000 bytes are one second of 16-bit mono sound at 16000 Hz.
        val pcm = ByteArray(32000) { it.toByte() }
        host.speak(pcm)
        assertEquals(app.getString(R.string.listening), host.status())
        assertTrue(host.view.findViewById<View>(R.id.mic).isSelected)
        host.stop()
        assertEquals(16000, host.recordedRate)
        // Right after the second tap the status already reads transcribing, before any reply is
        // handled.
        assertEquals(app.getString(R.string.transcribing), host.status())
        host.awaitReply()
        // Success shows the elapsed time, such as 850ms. The text is committed trimmed, with one
        // space after it.
        assertTrue(host.status(), host.status().matches(Regex("\\d+ms")))
        assertEquals("hello world ", host.field.text.toString())

        val request = transcribeRequests.single()
        assertEquals("POST /v1/transcribe?mode=codemix&provider=azure", "${request.method} ${request.path}")
        assertEquals("Bearer tok", request.getHeader("Authorization"))
        // The body is the recorded bytes, unchanged, behind a WAV header.
        assertEquals(pcmToWav(pcm).toList(), request.body.readByteArray().toList())
    }

    @Test
    fun dictationRefusalsAndFailuresShowInTheStatus() {
        val host = KeyboardHost()
        // No token is stored yet, so a tap shows needs_setup. With a token but no mic permission,
        // it shows needs_mic_permission.
        host.tap(R.id.mic)
        assertEquals(app.getString(R.string.needs_setup), host.status())

        Prefs.setToken(app, "tok")
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        host.tap(R.id.mic)
        assertEquals(app.getString(R.string.needs_mic_permission), host.status())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

        // An 8000-byte recording ends on an empty status and sends nothing, while the 32000-byte
        // ones below reach the server.
        assertEquals("", host.dictate(ByteArray(8000), MockResponse()))
        assertTrue(transcribeRequests.isEmpty())
        val second = ByteArray(32000)
        assertEquals(app.getString(R.string.no_speech), host.dictate(second, MockResponse().setBody("""{"text": "  "}""")))
        // The status shows the error field of a JSON body. It shows HTTP and the code when the
        // body carries none, and a fixed message for 401.
        assertEquals("quota used up", host.dictate(second, MockResponse().setResponseCode(429).setBody("""{"error": "quota used up"}""")))
        assertEquals("HTTP 502", host.dictate(second, MockResponse().setResponseCode(502).setBody("bad gateway")))
        assertEquals("Device not authorised — re-enter your token", host.dictate(second, MockResponse().setResponseCode(401)))
        // None of the refusals or failures put text into the field.
        assertEquals("", host.field.text.toString())
    }

    @Test
    fun focusLossReleasesTheMicAndStillSends() {
        Prefs.setToken(app, "tok")
        val host = KeyboardHost()
        reply = MockResponse().setBody("""{"text": "kept"}""")
        host.speak(ByteArray(20000))
        host.heard()
        // Losing the editor while listening ends the recording and still sends it: 44 header bytes
        // plus the 20000 read. The reply still reaches the field.
        host.ime.onFinishInput()
        host.waitFor { host.status() != app.getString(R.string.listening) }
        assertEquals(44 + 20000L, transcribeRequests.single().bodySize)
        assertEquals("kept ", host.field.text.toString())
    }

    @Test
    fun keysActOnTheField() {
        val host = KeyboardHost()
        val keys = mutableListOf<Int>()
        // Returns false, so the key is only recorded and not consumed.
        host.field.setOnKeyListener { _, code, _ -> keys += code; false }
        host.field.setText("ab")
        host.field.setSelection(2)
        // With the cursor after ab, space inserts at the cursor, and two backspaces remove the
        // space and the b.
        host.tap(R.id.space)
        assertEquals("ab ", host.field.text.toString())
        host.tap(R.id.backspace)
        host.tap(R.id.backspace)
        assertEquals("a", host.field.text.toString())
        host.tap(R.id.enter)
        // Enter reaches the field as a key event once the main looper has run, and exactly one
        // code is recorded.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(KeyEvent.KEYCODE_ENTER), keys)
        // Robolectric's host shows no previous keyboard to switch to; the tap must only not fail.
        host.tap(R.id.switchIme)
    }

    @Test
    fun openingPingsTheServerWithoutWaitingOrFailing() {
        // The health reply is held, yet building the host returns within 3 seconds, so opening
        // does not wait on the ping. The ping still arrives as a GET.
        healthHeld = CountDownLatch(1)
        val started = System.currentTimeMillis()
        KeyboardHost()
        assertTrue(System.currentTimeMillis() - started < 3000)
        assertEquals("GET /v1/health", server.takeRequest(5, TimeUnit.SECONDS)!!.let { "${it.method} ${it.path}" })
        healthHeld.countDown()

        // With the server gone, opening the keyboard must still not throw.
        server.shutdown()
        KeyboardHost()
    }
}
