package ai.writeup

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.inputmethodservice.InputMethodService
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.core.content.ContextCompat

import java.io.ByteArrayOutputStream

import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Standalone dictation keyboard. Records audio from the mic, sends it to the
 * configured transcription backend with the user's token, and commits the
 * returned text. It has its own switch action so the user can always get back
 * to another keyboard.
 *
 * The recorder keeps running for TAIL_MS after the user stops so the trailing
 * syllable is not clipped.
 */
class WriteUpIme : InputMethodService() {

    private lateinit var status: TextView
    private lateinit var micButton: ImageButton

    private var recorder: AudioRecord? = null
    @Volatile private var recording = false
    private val scope = CoroutineScope(Dispatchers.Main + Job())

    override fun onCreateInputView(): View {
        val view = layoutInflater.inflate(R.layout.keyboard, null)
        micButton = view.findViewById(R.id.mic)
        status = view.findViewById(R.id.status)
        micButton.setOnClickListener { toggle() }
        view.findViewById<Button>(R.id.backspace).setOnClickListener {
            currentInputConnection?.deleteSurroundingText(1, 0)
        }
        view.findViewById<Button>(R.id.space).setOnClickListener {
            currentInputConnection?.commitText(" ", 1)
        }
        view.findViewById<Button>(R.id.enter).setOnClickListener {
            currentInputConnection?.sendKeyEvent(
                KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER),
            )
        }
        // Always offer a way back to another keyboard. Never trap the user here.
        view.findViewById<Button>(R.id.switchIme).setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                switchToPreviousInputMethod()
            } else {
                (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
                    .showInputMethodPicker()
            }
        }
        scope.launch(Dispatchers.IO) { Backend.warmUp(Prefs.backendUrl(this@WriteUpIme)) }
        return view
    }

    private fun toggle() {
        if (recording) stopAndTranscribe() else start()
    }

    @SuppressLint("MissingPermission")
    private fun start() {
        val token = Prefs.token(this)
        // A missing or blank token means setup is incomplete. In that case no recorder is created.
        if (token.isNullOrBlank()) {
            status.text = getString(R.string.needs_setup)
            return
        }
        // Recording only ever starts from the user's tap on the mic button.
        val permitted = ContextCompat.checkSelfPermission(
            this, Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED
        if (!permitted) {
            // An IME can't show the system permission dialog itself, so just
            // tell the user the permission is missing.
            status.text = getString(R.string.needs_mic_permission)
            return
        }

        val minSize = AudioRecord.getMinBufferSize(
            SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        val rec = try {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                max(minSize, SAMPLE_RATE * 2),
            )
        } catch (e: SecurityException) {
            status.text = getString(R.string.needs_mic_permission)
            return
        }
        // Construction can succeed without throwing while the recorder is unusable, for example
        // when the mic is held elsewhere. The state check catches that case.
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            status.text = getString(R.string.mic_unavailable)
            return
        }

        recorder = rec
        recording = true
        micButton.isSelected = true
        status.text = getString(R.string.listening)

        val pcm = ByteArrayOutputStream()
        rec.startRecording()
        recordJob = scope.launch(Dispatchers.IO) {
            val buf = ByteArray(minSize.coerceAtLeast(2048))
            // This flag is polled from the IO thread. It is cleared by the tail coroutine on Main,
            // or by onFinishInput, and that ends the loop and triggers transcription of what was
            // captured.
            while (recording) {
                val n = rec.read(buf, 0, buf.size)
                if (n > 0) pcm.write(buf, 0, n)
            }
            // Runs after the loop exits, even when onFinishInput stopped the recorder. Any capture
            // that reaches the minimum length is still sent.
            withContext(Dispatchers.Main) { transcribe(pcm.toByteArray()) }
        }
    }

    private var recordJob: Job? = null

    private fun stopAndTranscribe() {
        if (!recording) return
        micButton.isSelected = false
        status.text = getString(R.string.transcribing)
        // Keep capturing for TAIL_MS, then end the read loop in recordJob, which
        // hands the collected audio to transcribe(), and release the recorder.
        val job = recordJob
        scope.launch {
            delay(TAIL_MS)
            // The flag is cleared only after the TAIL_MS delay. During that delay, toggle() still
            // sees recording as true, so an extra tap schedules another stop, which must not end a
            // dictation started after this one.
            if (recordJob !== job) return@launch
            recording = false
            // stop() can throw if the recorder never entered the recording state. The exception is
            // swallowed so that release() and clearing the reference still run.
            try { recorder?.stop() } catch (_: Exception) {}
            recorder?.release()
            recorder = null
        }
    }

    private fun transcribe(pcm: ByteArray) {
        // 16-bit mono at 16000 Hz is 32000 bytes per second, so fewer than SAMPLE_RATE bytes means
        // under about 0.5 s of audio. Such clips are dropped without a request and the status is
        // cleared.
        if (pcm.size < SAMPLE_RATE) { status.text = ""; return } // <~0.5s, ignore noise
        // The token is read again here because it may have been cleared since recording began. In
        // that case the audio is discarded silently.
        val token = Prefs.token(this) ?: return
        val url = Prefs.backendUrl(this)
        val mode = Prefs.mode(this)
        val provider = Prefs.provider(this)

        scope.launch {
            // The elapsed time covers WAV encoding and the backend round trip, and it is shown as
            // the status when the call succeeds.
            val t0 = System.currentTimeMillis()
            val result = withContext(Dispatchers.IO) {
                runCatching { Backend.transcribe(pcmToWav(pcm), url, token, mode, provider) }
            }
            result.onSuccess { text ->
                if (text.isBlank()) {
                    status.text = getString(R.string.no_speech)
                } else {
                    // A trailing space is added so that consecutive dictations don't run together.
                    currentInputConnection?.commitText(text + " ", 1)
                    val ms = System.currentTimeMillis() - t0
                    status.text = "${ms}ms"
                }
            }.onFailure { e ->
                status.text = e.message?.take(60) ?: getString(R.string.failed)
            }
        }
    }

    override fun onFinishInput() {
        super.onFinishInput()
        // When the field loses focus mid-dictation, the recorder is released immediately, without
        // the tail delay.
        if (recording) {
            recording = false
            try { recorder?.stop() } catch (_: Exception) {}
            recorder?.release()
            recorder = null
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }

    private companion object {
        const val SAMPLE_RATE = 16000
        const val TAIL_MS = 300L
    }
}
