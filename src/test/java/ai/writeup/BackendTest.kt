/*
 * Unit tests for the HTTP client and the WAV wrapper. One call to Backend.transcribe runs against
 * a MockWebServer, and the test checks both the request it sends and the text it returns. One
 * pcmToWav result has its header read back field by field in little-endian order.
 */
package ai.writeup

import java.nio.ByteBuffer
import java.nio.ByteOrder
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test

class BackendTest {
    @Test
    fun transcribePostsWavAndReturnsTrimmedText() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("""{"text": "  namaste  "}"""))
            // Called without a mode or provider, the request carries translit and sarvam.
            assertEquals("namaste", Backend.transcribe(byteArrayOf(1, 2), server.url("/").toString(), "t0k"))
            val request = server.takeRequest()
            assertEquals("/v1/transcribe?mode=translit&provider=sarvam", request.path)
            assertEquals("audio/wav", request.getHeader("Content-Type"))
            assertEquals("Bearer t0k", request.getHeader("Authorization"))
            // The bytes are posted as given, with no header added.
            assertEquals(listOf<Byte>(1, 2), request.body.readByteArray().toList())
        }
    }

    @Test
    fun pcmToWavWritesTheRiffHeader() {
        val wav = pcmToWav(ByteArray(10) { 7 }, 8000)
        val b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        fun text(at: Int) = String(wav, at, 4)
        assertEquals(54, wav.size)
        assertEquals(listOf("RIFF", "WAVE", "fmt ", "data"), listOf(text(0), text(8), text(12), text(36)))
        // The RIFF size is the file length less eight: 54 − 8 = 46.
        assertEquals(46, b.getInt(4))
        assertEquals(16, b.getInt(16))
        assertEquals(listOf<Short>(1, 1), listOf(b.getShort(20), b.getShort(22)))
        // Byte rate is rate × channels × bytes per sample: 8000 × 1 × 2 = 16000.
        assertEquals(listOf(8000, 16000), listOf(b.getInt(24), b.getInt(28)))
        assertEquals(listOf<Short>(2, 16), listOf(b.getShort(32), b.getShort(34)))
        assertEquals(10, b.getInt(40))
        // The samples follow the 44-byte header unchanged, so the last one sits at byte 53.
        assertEquals(7.toByte(), wav[53])
    }
}
