package ai.writeup

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.widget.EditText
import android.widget.RadioGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun lastToast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun opensWithStoredTokenOrEmpty() {
        assertEquals("", open().findViewById<EditText>(R.id.deviceToken).text.toString())
        Prefs.setToken(app, "tok-1")
        assertEquals("tok-1", open().findViewById<EditText>(R.id.deviceToken).text.toString())
    }

    @Test
    fun saveStoresTrimmedTokenAndRefusesBlank() {
        val activity = open()
        val field = activity.findViewById<EditText>(R.id.deviceToken)
        field.setText("   ")
        activity.findViewById<android.view.View>(R.id.save).performClick()
        assertEquals(app.getString(R.string.token_required), lastToast())
        assertNull(Prefs.token(app))

        field.setText("  tok-2 ")
        activity.findViewById<android.view.View>(R.id.save).performClick()
        assertEquals(app.getString(R.string.saved), lastToast())
        assertEquals("tok-2", Prefs.token(app))
    }

    @Test
    fun outputStyleShowsAndStoresMode() {
        val group = open().findViewById<RadioGroup>(R.id.modeGroup)
        assertEquals(R.id.modeTranslit, group.checkedRadioButtonId)
        group.check(R.id.modeCodemix)
        assertEquals(Backend.MODE_CODEMIX, Prefs.mode(app))
        assertEquals(R.id.modeCodemix, open().findViewById<RadioGroup>(R.id.modeGroup).checkedRadioButtonId)
        group.check(R.id.modeTranslit)
        assertEquals(Backend.MODE_TRANSLIT, Prefs.mode(app))
    }

    @Test
    fun speechEngineShowsAndStoresProvider() {
        val group = open().findViewById<RadioGroup>(R.id.providerGroup)
        assertEquals(R.id.providerSarvam, group.checkedRadioButtonId)
        group.check(R.id.providerAzure)
        assertEquals(Backend.PROVIDER_AZURE, Prefs.provider(app))
        assertEquals(R.id.providerAzure, open().findViewById<RadioGroup>(R.id.providerGroup).checkedRadioButtonId)
        group.check(R.id.providerSarvam)
        assertEquals(Backend.PROVIDER_SARVAM, Prefs.provider(app))
    }

    @Test
    fun grantMicAsksAndToastsTheAnswer() {
        val activity = open()
        val mic = Manifest.permission.RECORD_AUDIO
        for ((granted, toast) in listOf(false to R.string.mic_denied, true to R.string.mic_granted)) {
            activity.findViewById<android.view.View>(R.id.grantMic).performClick()
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(mic), request.requestedPermissions.toList())
            val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            activity.onRequestPermissionsResult(request.requestCode, arrayOf(mic), intArrayOf(result))
            assertEquals(app.getString(toast), lastToast())
        }
        shadowOf(app).grantPermissions(mic)
        ShadowToast.reset()
        activity.findViewById<android.view.View>(R.id.grantMic).performClick()
        assertEquals(app.getString(R.string.mic_granted), lastToast())
    }

    @Test
    fun enableKeyboardOpensInputMethodSettings() {
        val activity = open()
        activity.findViewById<android.view.View>(R.id.enableKeyboard).performClick()
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun keyboardIsDeclaredAsInputMethod() {
        val services = app.packageManager.queryIntentServices(
            Intent("android.view.InputMethod").setPackage(app.packageName), PackageManager.GET_META_DATA,
        )
        val ime = services.single().serviceInfo
        assertEquals(WriteUpIme::class.java.name, ime.name)
        assertEquals(Manifest.permission.BIND_INPUT_METHOD, ime.permission)
        assertEquals(R.xml.method, ime.metaData.getInt("android.view.im"))
    }
}
