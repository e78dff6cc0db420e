/*
 * Robolectric tests of the settings activity. They cover the token field and its save button, and
 * two radio groups that store a mode and a provider in Prefs. They also cover the microphone
 * permission button, the button that opens input-method settings, and the manifest entry declaring
 * WriteUpIme. Each open builds a fresh activity, so a value read after reopening has come from
 * Prefs rather than from the old views.
 */
package ai.writeup

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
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

    /**
     * setup takes the activity through create, start and resume, so it is ready for taps.
     */
    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.tap(id: Int) = findViewById<View>(id).performClick()

    /**
     * Compares against the latest toast, which can still be one left from an earlier step.
     */
    private fun toasted(id: Int) = assertEquals(app.getString(id), ShadowToast.getTextOfLatestToast())

    private fun tokenShown() = open().findViewById<EditText>(R.id.deviceToken).text.toString()

    @Test
    fun opensWithStoredTokenOrEmpty() {
        assertEquals("", tokenShown())
        Prefs.setToken(app, "tok-1")
        assertEquals("tok-1", tokenShown())
    }

    @Test
    fun saveStoresTrimmedTokenAndRefusesBlank() {
        val activity = open()
        val field = activity.findViewById<EditText>(R.id.deviceToken)
        // Whitespace alone counts as blank: nothing is stored and the token_required toast shows.
        field.setText("   ")
        activity.tap(R.id.save)
        toasted(R.string.token_required)
        assertNull(Prefs.token(app))
        // Spaces around the token are trimmed before it is stored.
        field.setText("  tok-2 ")
        activity.tap(R.id.save)
        toasted(R.string.saved)
        assertEquals("tok-2", Prefs.token(app))
    }

    /**
     * Worked through with modeGroup: translit starts checked, and checking codemix stores
     * "codemix". A reopened activity then shows codemix, and checking translit again stores
     * "translit".
     */
    private fun checkChoice(groupId: Int, defaultId: Int, otherId: Int, other: String, default: String, stored: () -> String) {
        val group = open().findViewById<RadioGroup>(groupId)
        assertEquals(defaultId, group.checkedRadioButtonId)
        group.check(otherId)
        assertEquals(other, stored())
        assertEquals(otherId, open().findViewById<RadioGroup>(groupId).checkedRadioButtonId)
        group.check(defaultId)
        assertEquals(default, stored())
    }

    @Test
    fun outputStyleShowsAndStoresMode() = checkChoice(
        R.id.modeGroup, R.id.modeTranslit, R.id.modeCodemix, "codemix", "translit",
    ) { Prefs.mode(app) }

    @Test
    fun speechEngineShowsAndStoresProvider() = checkChoice(
        R.id.providerGroup, R.id.providerSarvam, R.id.providerAzure, "azure", "sarvam",
    ) { Prefs.provider(app) }

    @Test
    fun grantMicAsksAndToastsTheAnswer() {
        val activity = open()
        // Denied first, then granted. Each tap asks for RECORD_AUDIO alone, and the answer fed
        // back picks the toast.
        for ((answer, toast) in listOf(PackageManager.PERMISSION_DENIED to R.string.mic_denied, PackageManager.PERMISSION_GRANTED to R.string.mic_granted)) {
            activity.tap(R.id.grantMic)
            val ask = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO), ask.requestedPermissions.toList())
            activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(answer))
            toasted(toast)
        }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Once the app already holds the permission, a tap toasts granted without asking. The
        // reset keeps the loop's last granted toast from passing this check.
        ShadowToast.reset()
        activity.tap(R.id.grantMic)
        toasted(R.string.mic_granted)
    }

    @Test
    fun enableKeyboardOpensInputMethodSettings() {
        val activity = open()
        activity.tap(R.id.enableKeyboard)
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun keyboardIsDeclaredAsInputMethod() {
        // Exactly one service in this package may answer the input-method action, since single
        // fails otherwise. It must be WriteUpIme, require BIND_INPUT_METHOD, and point its
        // android.view.im metadata at R.xml.method.
        val ime = app.packageManager.queryIntentServices(
            Intent("android.view.InputMethod").setPackage(app.packageName), PackageManager.GET_META_DATA,
        ).single().serviceInfo
        assertEquals(WriteUpIme::class.java.name, ime.name)
        assertEquals(Manifest.permission.BIND_INPUT_METHOD, ime.permission)
        assertEquals(R.xml.method, ime.metaData.getInt("android.view.im"))
    }
}
