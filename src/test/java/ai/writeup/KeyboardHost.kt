/*
 * Plays the Android host around the keyboard in Robolectric. It shows an EditText in a focused
 * activity, creates WriteUpIme, builds its input view and starts input on the field's
 * InputConnection. The microphone is faked through ShadowAudioRecord, whose source reads the
 * stream that speak replaces. Tests call speak, then stop or heard, then awaitReply, and read the
 * outcome from status and field.
 */
package ai.writeup

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.TextView
import java.io.ByteArrayInputStream
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** The host's part, as Android plays it: a focused editor, the keyboard started on it, and a microphone. */
class KeyboardHost {
    val field: EditText
    val ime: WriteUpIme = Robolectric.buildService(WriteUpIme::class.java).create().get()
    val view: View
    var recordedRate = 0
    /**
     * Empty at first, so a recorder opened before speak reads nothing.
     */
    private var audio = ByteArrayInputStream(ByteArray(0))

    init {
        val editor = Robolectric.buildActivity(Activity::class.java).setup()
        field = EditText(editor.get())
        editor.get().setContentView(field)
        field.requestFocus()
        editor.windowFocusChanged(true)
        view = ime.onCreateInputView()
        val info = EditorInfo()
        (ime.onCreateInputMethodInterface() as InputMethod).startInput(field.onCreateInputConnection(info), info)
        val source = object : ShadowAudioRecord.AudioRecordSource {
            // At the end of the stream, read gives −1. This is reported as 0 bytes read, and the 1
            // ms sleep slows a loop that keeps reading.
            override fun readInByteArray(b: ByteArray, off: Int, n: Int, blocking: Boolean) =
                audio.read(b, off, n).coerceAtLeast(0).also { if (it == 0) Thread.sleep(1) }
        }
        // Every AudioRecord created gets this source, and its sample rate is kept for tests to
        // check.
        ShadowAudioRecord.setSourceProvider { record -> recordedRate = record.sampleRate; source }
    }

    fun tap(id: Int) = view.findViewById<View>(id).performClick()

    fun status() = view.findViewById<TextView>(R.id.status).text.toString()

    /**
     * Polls the condition and runs pending main-looper tasks between tries, so UI updates land.
     * After the given seconds it fails with the current status.
     */
    fun waitFor(seconds: Int = 10, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out; status ${status()}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** Taps mic while the microphone holds [pcm], then nothing more. */
    fun speak(pcm: ByteArray) {
        audio = ByteArrayInputStream(pcm)
        tap(R.id.mic)
    }

    fun heard() = waitFor { audio.available() == 0 }

    /** Taps mic again once the audio is read, and lets the tail run out. */
    fun stop() {
        heard()
        tap(R.id.mic)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    /**
     * Returns at once if the status is not the transcribing text when called.
     */
    fun awaitReply(seconds: Int = 10) = waitFor(seconds) { status() != ime.getString(R.string.transcribing) }
}
