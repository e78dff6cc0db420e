/*
 * Turns raw 16-bit mono PCM into a WAV body with pcmToWav, then sends it to the backend, which
 * returns transcribed text. One shared OkHttp client serves both the best-effort health ping and
 * the transcribe call. transcribe builds its URL from the base URL, mode and provider, and sends
 * the token as a bearer header. It returns the trimmed "text" field, or throws BackendException
 * with the server's "error" message, the HTTP status, or a fixed message for 401.
 */
package ai.writeup

import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object Backend {
    const val DEFAULT_URL = "https://backend.example"

    const val MODE_TRANSLIT = "translit"
    const val MODE_CODEMIX = "codemix"
    const val PROVIDER_SARVAM = "sarvam"
    const val PROVIDER_AZURE = "azure"

    /**
     * Both calls share this one client and its connection pool; the 60-second read timeout limits
     * how long a transcription response can take.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    // Best-effort: ping the health endpoint to wake a sleeping server. Swallows any exception.
    fun warmUp(baseUrl: String) {
        try {
            client.newCall(Request.Builder().url("${baseUrl.trimEnd('/')}/v1/health").build())
                .execute().close()
        } catch (_: Exception) {
            // ignore — this only exists to wake the server early
        }
    }

    /**
     * Sends WAV bytes to the backend and returns the transcribed text.
     * Throws on network, auth or server error.
     */
    fun transcribe(
        wav: ByteArray,
        baseUrl: String,
        token: String,
        mode: String = MODE_TRANSLIT,
        provider: String = PROVIDER_SARVAM,
    ): String {
        val request = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/v1/transcribe?mode=$mode&provider=$provider")
            .addHeader("Authorization", "Bearer $token")
            .post(wav.toRequestBody("audio/wav".toMediaType()))
            .build()

        // use closes the response both on the normal return and when BackendException is thrown.
        client.newCall(request).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // runCatching covers error bodies that are not JSON, and optString gives "" when
                // there is no "error" key; either way a 500 falls back to "HTTP 500".
                val msg = runCatching { JSONObject(body).optString("error") }.getOrNull()
                val detail = msg?.takeIf { it.isNotBlank() } ?: "HTTP ${resp.code}"
                // A 401 replaces any server message with this fixed re-enter-token hint.
                val friendly = if (resp.code == 401) "Device not authorised — re-enter your token" else detail
                throw BackendException(friendly)
            }
            // A missing "text" key yields an empty string, but a success body that is not JSON
            // throws a JSONException.
            return JSONObject(body).optString("text").trim()
        }
    }

    class BackendException(message: String) : Exception(message)
}

/** Wrap raw 16-bit mono PCM in a minimal RIFF/WAVE header. */
fun pcmToWav(pcm: ByteArray, sampleRate: Int = 16000): ByteArray {
    // The buffer is sized for the 44-byte header plus the samples, so it never has to grow.
    val out = ByteArrayOutputStream(pcm.size + 44)
    fun writeStr(s: String) = out.write(s.toByteArray())
    fun writeIntLE(v: Int) {
        // Writes the least significant byte first, as RIFF little-endian fields require.
        out.write(v and 0xff); out.write((v shr 8) and 0xff)
        out.write((v shr 16) and 0xff); out.write((v shr 24) and 0xff)
    }
    fun writeShortLE(v: Int) { out.write(v and 0xff); out.write((v shr 8) and 0xff) }

    val channels = 1
    val bits = 16
    // At the default rate this is 16000 × 1 × 16 / 8 = 32000 bytes per second.
    val byteRate = sampleRate * channels * bits / 8

    // The RIFF size counts everything after these first 8 bytes: the 36 remaining header bytes
    // plus the data.
    writeStr("RIFF"); writeIntLE(36 + pcm.size)
    writeStr("WAVE"); writeStr("fmt ")
    // The fmt chunk body is 16 bytes long, and format code 1 means uncompressed PCM.
    writeIntLE(16); writeShortLE(1 /* PCM */); writeShortLE(channels)
    writeIntLE(sampleRate); writeIntLE(byteRate)
    // The block align is 1 × 16 / 8 = 2 bytes per sample frame.
    writeShortLE(channels * bits / 8); writeShortLE(bits)
    writeStr("data"); writeIntLE(pcm.size)
    out.write(pcm)
    return out.toByteArray()
}
