package ro.alrezo.pdfviewer

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * App lock settings in the "app_lock_prefs" file. The PIN is kept only as a salted SHA-256 hash,
 * under keys the backup leaves out ("secret").
 */
object AppLockPrefs {
    private const val PREFS = "app_lock_prefs"
    private const val KEY_MODE = "mode"
    private const val KEY_TIMEOUT = "timeout_minutes"
    private const val KEY_SECURE_PREVIEW = "secure_preview"
    private const val KEY_PIN_HASH = "pin_secret_hash"
    private const val KEY_PIN_SALT = "pin_secret_salt"
    private const val KEY_FAILURES = "pin_secret_failures"
    private const val KEY_LOCKED_UNTIL = "pin_secret_locked_until"
    /** Wrong PINs in a row before verification is refused for LOCKOUT_MS. */
    private const val MAX_FAILURES = 5
    private const val LOCKOUT_MS = 30_000L

    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun mode(context: Context): String = prefs(context).getString(KEY_MODE, "off") ?: "off"
    fun setMode(context: Context, mode: String) = prefs(context).edit().putString(KEY_MODE, mode).apply()
    fun timeoutMinutes(context: Context): Int = prefs(context).getInt(KEY_TIMEOUT, 5)
    fun setTimeoutMinutes(context: Context, minutes: Int) = prefs(context).edit().putInt(KEY_TIMEOUT, minutes).apply()
    fun securePreview(context: Context): Boolean = prefs(context).getBoolean(KEY_SECURE_PREVIEW, false)
    fun setSecurePreview(context: Context, enabled: Boolean) = prefs(context).edit().putBoolean(KEY_SECURE_PREVIEW, enabled).apply()

    fun hasPin(context: Context): Boolean = prefs(context).contains(KEY_PIN_HASH)
    fun isValidPin(pin: String): Boolean = pin.matches(Regex("\\d{4,8}"))

    fun setPin(context: Context, pin: String) {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        prefs(context).edit().putString(KEY_PIN_SALT, salt).putString(KEY_PIN_HASH, hash(salt, pin))
            .putInt(KEY_FAILURES, 0).putLong(KEY_LOCKED_UNTIL, 0L).apply()
    }

    /**
     * A right PIN resets the failure count. The MAX_FAILURES-th wrong PIN in a row starts a lockout
     * during which every PIN is refused.
     */
    fun verifyPin(context: Context, pin: String): Boolean {
        val p = prefs(context)
        if (remainingLockoutMs(context) > 0) return false
        val salt = p.getString(KEY_PIN_SALT, null) ?: return false
        if (hash(salt, pin) == p.getString(KEY_PIN_HASH, null)) {
            p.edit().putInt(KEY_FAILURES, 0).apply()
            return true
        }
        val failures = p.getInt(KEY_FAILURES, 0) + 1
        if (failures >= MAX_FAILURES) {
            p.edit().putInt(KEY_FAILURES, 0).putLong(KEY_LOCKED_UNTIL, SystemClock.elapsedRealtime() + LOCKOUT_MS).apply()
        } else p.edit().putInt(KEY_FAILURES, failures).apply()
        return false
    }

    fun remainingLockoutMs(context: Context): Long =
        (prefs(context).getLong(KEY_LOCKED_UNTIL, 0L) - SystemClock.elapsedRealtime()).coerceIn(0L, LOCKOUT_MS)

    private fun hash(salt: String, pin: String): String =
        MessageDigest.getInstance("SHA-256").digest("$salt:$pin".toByteArray()).joinToString("") { "%02x".format(it) }
}
