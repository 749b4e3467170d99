/*
 * Base activity that applies a stored font scale and theme before any content is built, rebuilds
 * itself when the stored appearance revision changes, and hides its content behind a lock overlay.
 * On each resume it syncs the screenshot-blocking flag. It then either clears the overlay, when
 * locking is off or the shared unlock deadline has not passed, or builds it with a PIN field or a
 * biometric button. A correct PIN or a biometric success sets that process-wide deadline, removes
 * the overlay and calls onAppUnlocked, so other activities resumed before the deadline skip the
 * lock.
 */
package ro.alrezo.pdfviewer

import android.content.Context
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Bundle
import android.os.SystemClock
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat

open class SkinnedActivity : AppCompatActivity() {
    companion object {
        /**
         * Deadline on the elapsedRealtime clock, shared by every instance in the process; 0 makes
         * the next check lock again, and volatile makes writes visible across threads.
         */
        @Volatile private var unlockedUntilElapsed = 0L

        fun resetUnlockSession() { unlockedUntilElapsed = 0L }
        fun markUnlocked(context: Context) {
            // Example: a 5-minute timeout puts the deadline 300000 ms past now; elapsedRealtime
            // counts from boot and ignores wall-clock changes.
            unlockedUntilElapsed = SystemClock.elapsedRealtime() + AppLockPrefs.timeoutMinutes(context) * 60_000L
        }

        /**
         * Bold labels use the appText colour, the rest the muted colour.
         */
        private fun makeLabel(activity: SkinnedActivity, label: String, size: Float, bold: Boolean = false) =
            TextView(activity).apply {
                text = label; textSize = size; gravity = Gravity.CENTER
                setTextColor(SkinPrefs.color(activity, if (bold) R.attr.appText else R.attr.appMuted))
                if (bold) setTypeface(typeface, Typeface.BOLD)
            }
    }

    /**
     * Revision seen when this instance was created; onResume compares it with the stored one to
     * catch appearance changes made while paused.
     */
    private var appearanceRevision = 0L
    private var gate: FrameLayout? = null
    /**
     * Blocks stacking a second prompt; cleared on success or error.
     */
    private var authPromptVisible = false

    override fun attachBaseContext(newBase: Context) {
        // The configuration is copied so the font-scale override goes into a new context rather
        // than altering the incoming one.
        val cfg = Configuration(newBase.resources.configuration)
        cfg.fontScale = SkinPrefs.fontScale(newBase)
        super.attachBaseContext(newBase.createConfigurationContext(cfg))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate so the window decor and later inflated views
        // use it.
        setTheme(SkinPrefs.themeRes(this))
        appearanceRevision = SkinPrefs.revision(this)
        super.onCreate(savedInstanceState)
        syncSecurePreview()
    }

    override fun onResume() {
        super.onResume()
        // On a mismatch the rebuilt instance runs onCreate and onResume again, and the lock is
        // checked there.
        if (appearanceRevision != SkinPrefs.revision(this)) recreate() else {
            syncSecurePreview()
            maybeAuthenticate()
        }
    }

    /**
     * Called on every resume inside the unlock window as well as after an actual unlock, so
     * overrides may run repeatedly.
     */
    open protected fun onAppUnlocked() {}

    private fun syncSecurePreview() {
        if (AppLockPrefs.securePreview(this)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    private fun maybeAuthenticate() {
        val mode = AppLockPrefs.mode(this)
        // Once the deadline passes, any mode other than off installs the overlay; only biometric
        // mode opens the prompt straight away.
        if (mode == "off" || SystemClock.elapsedRealtime() < unlockedUntilElapsed) {
            dismissGate(); onAppUnlocked(); return
        }
        installGate(); if (mode == "biometric") startBiometric()
    }

    // Full-screen overlay covering the content until the user unlocks the app.
    private fun installGate() {
        // Repeated resumes while locked keep the existing overlay and any PIN already typed.
        if (gate != null) return
        val root = findViewById<ViewGroup>(android.R.id.content)
        val view = FrameLayout(this).apply {
            setBackgroundColor(SkinPrefs.color(this@SkinnedActivity, R.attr.appBg))
            // Clickable and focusable so taps and focus stop here instead of reaching the covered
            // views.
            isClickable = true; isFocusable = true
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            setPadding(dp(26), dp(24), dp(26), dp(24))
        }
        box.addView(makeLabel(this, "PDF Viewer Pro", 24f, true))
        val subtitle = makeLabel(this, "Aplicație protejată", 15f)
        subtitle.setPadding(0, dp(7), 0, dp(16)); box.addView(subtitle)
        if (AppLockPrefs.mode(this) == "pin") {
            val pinInput = EditText(this).apply {
                hint = "Introdu PIN-ul"; inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
                // Caps the PIN at 8 digits.
                filters = arrayOf<InputFilter>(InputFilter.LengthFilter(8)); gravity = Gravity.CENTER
                textSize = 23f; setTextColor(SkinPrefs.color(this@SkinnedActivity, R.attr.appText))
                setHintTextColor(SkinPrefs.color(this@SkinnedActivity, R.attr.appMuted))
                isSingleLine = true
            }
            box.addView(pinInput, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)))
            val status = makeLabel(this, "", 13f); box.addView(status)
            val unlock = makeLabel(this, "DEBLOCHEAZĂ", 15f, true).apply {
                setPadding(dp(24), dp(16), dp(24), dp(16))
                background = ContextCompat.getDrawable(this@SkinnedActivity, R.drawable.btn)
                setOnClickListener {
                    val remaining = AppLockPrefs.remainingLockoutMs(this@SkinnedActivity)
                    // Integer division drops the fraction and the +1 keeps the count above 0: 4500
                    // ms left shows 5 seconds.
                    if (remaining > 0) status.text = "Prea multe încercări. Reîncearcă peste ${remaining / 1000 + 1} secunde."
                    else if (AppLockPrefs.verifyPin(this@SkinnedActivity, pinInput.text.toString())) {
                        // The field is cleared before the overlay goes, so no PIN text stays in
                        // memory-backed views afterwards.
                        pinInput.text?.clear(); markUnlocked(this@SkinnedActivity)
                        dismissGate(); onAppUnlocked()
                    } else { status.text = "PIN incorect. Reîncearcă."; pinInput.text?.clear() }
                }
            }
            box.addView(unlock, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(56)))
        } else {
            box.addView(makeLabel(this, "DEBLOCHEAZĂ CU BIOMETRIE", 15f, true).apply {
                setPadding(dp(18), dp(16), dp(18), dp(16))
                background = ContextCompat.getDrawable(this@SkinnedActivity, R.drawable.btn); setOnClickListener { startBiometric() }
            })
        }
        box.addView(makeLabel(this, "Închide aplicația", 14f).apply {
            // finishAffinity closes every activity of this task.
            setPadding(dp(12), dp(24), dp(12), dp(12)); setOnClickListener { finishAffinity() }
        })
        // The overlay is added last, so it draws above the content.
        view.addView(box, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)); root.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); gate = view
        // Focus moves to the overlay so keyboard and accessibility navigation start there.
        view.requestFocus()
    }

    private fun startBiometric() {
        if (authPromptVisible || AppLockPrefs.mode(this) != "biometric") return
        // Without an enrolled strong biometric the overlay stays up and only a toast explains why.
        if (BiometricManager.from(this).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) != BiometricManager.BIOMETRIC_SUCCESS) {
            Toast.makeText(this, "Biometria nu este disponibilă. Configureaz-o în setările telefonului.", Toast.LENGTH_LONG).show(); return
        }
        authPromptVisible = true
        val prompt = BiometricPrompt(this, ContextCompat.getMainExecutor(this), object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) { authPromptVisible = false; markUnlocked(this@SkinnedActivity); dismissGate(); onAppUnlocked() }
            // Errors, including cancel through the negative button, only reset the flag, so
            // tapping the button prompts again.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) { authPromptVisible = false }
        })
        // With BIOMETRIC_STRONG alone and no device credential, the builder requires negative
        // button text.
        val info = BiometricPrompt.PromptInfo.Builder().setTitle("PDF Viewer Pro").setSubtitle("Deblochează aplicația").setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG).setNegativeButtonText("Anulează").build()
        prompt.authenticate(info)
    }

    /**
     * Does nothing when no overlay exists.
     */
    private fun dismissGate() { gate?.let { (it.parent as? ViewGroup)?.removeView(it) }; gate = null }
    /**
     * Example: 24 at density 2.75 gives 66 px; toInt truncates the fraction.
     */
    private fun dp(n: Int) = (n * resources.displayMetrics.density).toInt()
}
