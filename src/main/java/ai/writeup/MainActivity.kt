/*
 * Settings screen that reads and writes the device token, STT mode and STT provider through Prefs.
 * It also checks or requests the microphone permission and opens the system keyboard settings.
 * Each control is filled from Prefs in onCreate before its listener is attached, so showing the
 * saved choice does not write it back. Radio choices are saved on every change, while the token is
 * saved only when the save button is pressed.
 */
package ai.writeup

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/** Thin settings screen: store the device token, grant mic, link to keyboard settings. */
class MainActivity : AppCompatActivity() {

    /**
     * This is registered during field initialisation, before the activity starts, as AndroidX
     * requires; the result only drives a toast.
     */
    private val requestMic: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            Toast.makeText(
                this,
                if (granted) R.string.mic_granted else R.string.mic_denied,
                Toast.LENGTH_SHORT,
            ).show()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val tokenField = findViewById<EditText>(R.id.deviceToken)
        // A token that was never saved comes back as null and shows as an empty field.
        tokenField.setText(Prefs.token(this) ?: "")
        findViewById<Button>(R.id.save).setOnClickListener {
            val v = tokenField.text.toString().trim()
            // Blank input is rejected, so this button never stores an empty token.
            if (v.isEmpty()) {
                Toast.makeText(this, R.string.token_required, Toast.LENGTH_SHORT).show()
            } else {
                Prefs.setToken(this, v)
                Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show()
            }
        }

        // STT mode: translit (default) or codemix
        val modeGroup = findViewById<RadioGroup>(R.id.modeGroup)
        // Any stored mode other than codemix, including an unknown value, shows as translit.
        modeGroup.check(
            if (Prefs.mode(this) == Backend.MODE_CODEMIX) R.id.modeCodemix else R.id.modeTranslit
        )
        // Any checked id other than the codemix button maps to translit.
        modeGroup.setOnCheckedChangeListener { _, checked ->
            Prefs.setMode(
                this,
                if (checked == R.id.modeCodemix) Backend.MODE_CODEMIX else Backend.MODE_TRANSLIT,
            )
        }

        // STT provider: Sarvam (default) or Azure
        val providerGroup = findViewById<RadioGroup>(R.id.providerGroup)
        // Any stored provider other than azure shows as Sarvam.
        providerGroup.check(
            if (Prefs.provider(this) == Backend.PROVIDER_AZURE) R.id.providerAzure else R.id.providerSarvam
        )
        // Any checked id other than the Azure button maps to Sarvam.
        providerGroup.setOnCheckedChangeListener { _, checked ->
            Prefs.setProvider(
                this,
                if (checked == R.id.providerAzure) Backend.PROVIDER_AZURE else Backend.PROVIDER_SARVAM,
            )
        }

        findViewById<Button>(R.id.grantMic).setOnClickListener {
            val granted = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
            // If the permission is already held, the system dialog is skipped and only the toast
            // appears.
            if (granted) Toast.makeText(this, R.string.mic_granted, Toast.LENGTH_SHORT).show()
            else requestMic.launch(Manifest.permission.RECORD_AUDIO)
        }

        findViewById<Button>(R.id.enableKeyboard).setOnClickListener {
            // Opens the system input-method list, where the user can enable this keyboard.
            startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))
        }
    }
}
