/*
 * Drives the settings screen and the keyboard against a live backend and a recorded WAV file. It
 * prints the final status and the field's text instead of asserting anything.
 */
package ai.writeup

import android.content.pm.PackageManager
import android.view.View
import android.widget.EditText
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start (README): Robolectric as Android, the user's taps as a person makes them. Not a test;
 * run with -Dtest=DictationRun -Dbackend=URL -Dtoken=TOKEN -Dwav=16 kHz mono WAV file.
 */
@RunWith(RobolectricTestRunner::class)
class DictationRun {
    @Test
    fun dictate() {
        val app = RuntimeEnvironment.getApplication()
        val settings = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settings.findViewById<EditText>(R.id.deviceToken).setText(System.getProperty("token"))
        settings.findViewById<View>(R.id.save).performClick()
        settings.findViewById<View>(R.id.grantMic).performClick()
        val ask = shadowOf(settings).lastRequestedPermission
        // The permission is granted to the app before the result is delivered, so any later check
        // of it agrees with the answer.
        shadowOf(app).grantPermissions(*ask.requestedPermissions)
        settings.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The backend address is written straight into Prefs rather than typed on a screen.
        Prefs.setBackendUrl(app, System.getProperty("backend"))

        val host = KeyboardHost()
        val wav = File(System.getProperty("wav")).readBytes()
        // Skips the 44-byte header, the same size pcmToWav writes, so only samples reach the
        // microphone. This holds only for a file whose data starts at byte 44.
        host.speak(wav.copyOfRange(44, wav.size))
        host.stop()
        // Allows up to 60 seconds for a real server to answer.
        host.awaitReply(60)
        println("status: ${host.status()}")
        println("editor: [${host.field.text}]")
    }
}
