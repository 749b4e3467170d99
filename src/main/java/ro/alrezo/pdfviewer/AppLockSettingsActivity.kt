/*
 * Settings screen for the app lock: it loads the current mode (none, PIN or biometric), the
 * timeout and the secure-preview flag from AppLockPrefs into the controls. On save it validates
 * the chosen mode and writes every setting, then marks the app unlocked and closes. A failed check
 * returns early and saves nothing at all.
 */
package ro.alrezo.pdfviewer

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.biometric.BiometricManager

class AppLockSettingsActivity : SkinnedActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_lock_settings)
        val group = findViewById<RadioGroup>(R.id.lockModeGroup)
        val timeout = findViewById<Spinner>(R.id.appLockTimeout)
        val securePreview = findViewById<CheckBox>(R.id.securePreviewEnabled)
        val pin = findViewById<EditText>(R.id.newPin)
        val confirm = findViewById<EditText>(R.id.confirmPin)
        val fields = findViewById<View>(R.id.pinFields)

        val values = listOf("1 minut", "5 minute", "15 minute", "30 minute", "60 minute")
        // Parallel to values by position; the spinner's selected position indexes this array when
        // saving.
        val minutes = intArrayOf(1, 5, 15, 30, 60)
        val adapter = ArrayAdapter(this, R.layout.spinner_item, values)
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        timeout.adapter = adapter

        securePreview.isChecked = AppLockPrefs.securePreview(this)
        val currentTimeout = AppLockPrefs.timeoutMinutes(this)
        // A stored timeout not in the list, such as 10, gives indexOf -1, so the spinner falls
        // back to position 1, "5 minute".
        timeout.setSelection(minutes.indexOf(currentTimeout).takeIf { it >= 0 } ?: 1)
        val currentMode = AppLockPrefs.mode(this)
        // Any mode other than "pin" or "biometric" shows as no lock, and saving it again writes
        // "off".
        group.check(when (currentMode) {
            "pin" -> R.id.lockByPin
            "biometric" -> R.id.lockByBiometric
            else -> R.id.lockNone
        })

        // The listener is attached after group.check, so it is called once by hand to set the
        // initial visibility.
        fun updatePinFields() { fields.visibility = if (group.checkedRadioButtonId == R.id.lockByPin) View.VISIBLE else View.GONE }
        group.setOnCheckedChangeListener { _, _ -> updatePinFields() }
        updatePinFields()

        findViewById<TextView>(R.id.saveAppLock).setOnClickListener {
            val selected = when (group.checkedRadioButtonId) {
                R.id.lockByPin -> "pin"
                R.id.lockByBiometric -> "biometric"
                else -> "off"
            }
            if (selected == "pin") {
                val newPin = pin.text.toString(); val repeated = confirm.text.toString()
                // Leaving both fields empty keeps the PIN already stored.
                val keepExisting = currentMode == "pin" && AppLockPrefs.hasPin(this) && newPin.isEmpty() && repeated.isEmpty()
                if (!keepExisting) {
                    // Returning here also skips the mode, timeout and preview writes below.
                    if (!AppLockPrefs.isValidPin(newPin)) { pin.error = "PIN de 4–8 cifre"; return@setOnClickListener }
                    if (newPin != repeated) { confirm.error = "PIN-urile nu coincid"; return@setOnClickListener }
                    AppLockPrefs.setPin(this, newPin)
                }
                AppLockPrefs.setMode(this, "pin")
            } else if (selected == "biometric") {
                // Only strong biometrics that are enrolled and usable count; otherwise the
                // previous mode stays in place.
                if (BiometricManager.from(this).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) != BiometricManager.BIOMETRIC_SUCCESS) {
                    Toast.makeText(this, "Configurează mai întâi amprenta sau biometria în Android.", Toast.LENGTH_LONG).show(); return@setOnClickListener
                }
                AppLockPrefs.setMode(this, "biometric")
            } else AppLockPrefs.setMode(this, "off")
            AppLockPrefs.setTimeoutMinutes(this, minutes[timeout.selectedItemPosition])
            AppLockPrefs.setSecurePreview(this, securePreview.isChecked)
            // Reached only after every setting has been written.
            markUnlocked(this)
            Toast.makeText(this, "Preferințele de acces au fost salvate.", Toast.LENGTH_SHORT).show()
            finish()
        }
    }
}
