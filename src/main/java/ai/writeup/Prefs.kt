/*
 * Reads and writes the app's settings in one private SharedPreferences file. The URL, mode and
 * provider getters fall back to the Backend constants, so only the token can come back null.
 * Setters use apply, which commits the change in memory at once and writes to disk in the
 * background.
 */
package ai.writeup

import android.content.Context
import android.content.SharedPreferences

object Prefs {
    private const val FILE = "writeup"

    private const val KEY_TOKEN = "device_token"
    private const val KEY_URL = "backend_url"
    private const val KEY_MODE = "mode"
    private const val KEY_PROVIDER = "provider"

    /**
     * The file is looked up on each call, so any Context works and no instance is held.
     */
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * Returns null until a token has been saved.
     */
    fun token(ctx: Context): String? = prefs(ctx).getString(KEY_TOKEN, null)
    fun setToken(ctx: Context, value: String) =
        prefs(ctx).edit().putString(KEY_TOKEN, value.trim()).apply()

    /**
     * The elvis satisfies the non-null return type; the default itself comes from getString when
     * the key is absent.
     */
    fun backendUrl(ctx: Context): String =
        prefs(ctx).getString(KEY_URL, Backend.DEFAULT_URL) ?: Backend.DEFAULT_URL

    fun setBackendUrl(ctx: Context, value: String) =
        prefs(ctx).edit().putString(KEY_URL, value.trim().ifEmpty { Backend.DEFAULT_URL }).apply()

    /** STT mode: "translit" or "codemix". Defaults to translit. */
    fun mode(ctx: Context): String =
        prefs(ctx).getString(KEY_MODE, Backend.MODE_TRANSLIT) ?: Backend.MODE_TRANSLIT

    /**
     * The value is stored as given, without checks; MainActivity maps unrecognised values to
     * translit when it reads them.
     */
    fun setMode(ctx: Context, value: String) =
        prefs(ctx).edit().putString(KEY_MODE, value).apply()

    /** STT provider: "sarvam" (default) or "azure". */
    fun provider(ctx: Context): String =
        prefs(ctx).getString(KEY_PROVIDER, Backend.PROVIDER_SARVAM) ?: Backend.PROVIDER_SARVAM

    fun setProvider(ctx: Context, value: String) =
        prefs(ctx).edit().putString(KEY_PROVIDER, value).apply()
}
