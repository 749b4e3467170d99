/*
 * Lets the user pick a PDF, either from the EXTRA_URI intent extra or the document picker, and
 * then either password-protect it or remove its password. Each job runs on a background thread and
 * writes to a timestamped cache file stored in temp. On success it opens the system
 * create-document screen with a derived name, and the save callback copies temp into the chosen
 * target on another thread. The temp field is shared by protect, unlock, the save callback, state
 * saving and onDestroy, so a successful protect or unlock must come before save has anything to
 * copy.
 */
package ro.alrezo.pdfviewer

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import java.io.File

class ProtectPdfActivity : SkinnedActivity() {

    /**
     * Stays null until the intent extra or the picker sets it, and protect and unlock stop with a
     * toast while it is null.
     */
    private var source: Uri? = null
    /**
     * Holds the most recent result file; each new run deletes the previous one, and onDestroy
     * deletes it only when the activity is finishing.
     */
    private var temp: File? = null
    private var saveName = "protected.pdf"
    private lateinit var status: TextView

    private val picker: ActivityResultLauncher<Array<String>> = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) {
            // Asks for lasting read permission so the URI stays readable; runCatching ignores
            // providers that refuse it.
            runCatching { contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
            source = uri
            findViewById<TextView>(R.id.securitySource).text = uri.lastPathSegment ?: "PDF selectat"
        }
    }

    private val save: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { target: Uri? ->
        val output = temp
        // A cancelled save dialog or a missing cache file ends here with no message.
        if (target == null || output == null || !output.exists()) return@registerForActivityResult
        Thread {
            // The copy runs off the main thread, and any exception, including the one from a null
            // stream, is caught in result.
            val result = runCatching { contentResolver.openOutputStream(target, "w")!!.use { out -> output.inputStream().use { it.copyTo(out) } } }
            runOnUiThread {
                Toast.makeText(this, if (result.isSuccess) "PDF salvat." else "Salvare eșuată: ${result.exceptionOrNull()?.message}", Toast.LENGTH_LONG).show()
                // The activity closes only after a successful copy, so a failed save leaves the
                // user here to try again.
                if (result.isSuccess) finish()
            }
        }.start()
    }

    /** Keeps the finished cache file when the screen is recreated while the save screen is open. */
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); outState.putString("temp", temp?.path) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored first so a save result delivered after recreation still finds its file.
        temp = savedInstanceState?.getString("temp")?.let(::File)
        setContentView(R.layout.activity_protect_pdf)
        status = findViewById(R.id.securityStatus)
        source = intent.getStringExtra(EXTRA_URI)?.let(Uri::parse)
        findViewById<TextView>(R.id.securitySource).text = source?.lastPathSegment ?: "Niciun PDF selectat"
        findViewById<TextView>(R.id.securityChoose).setOnClickListener { picker.launch(arrayOf("application/pdf")) }
        findViewById<TextView>(R.id.securityProtect).setOnClickListener { protect() }
        findViewById<TextView>(R.id.securityUnlock).setOnClickListener { unlock() }
    }

    private fun protect() {
        val uri = source ?: return toast("Alege un PDF.")
        val password = findViewById<android.widget.EditText>(R.id.securityPassword).text.toString()
        val confirm = findViewById<android.widget.EditText>(R.id.securityPasswordConfirm).text.toString()
        // Example: "abc" fails the length check before the confirmation is compared.
        if (password.length < 4) return toast("Parola trebuie să aibă minimum 4 caractere.")
        if (password != confirm) return toast("Parolele nu coincid.")
        // The timestamp keeps names distinct, and the old file is deleted before the reference is
        // replaced, so only one result file is kept.
        val output = File(cacheDir, "protect_${System.currentTimeMillis()}.pdf"); temp?.delete(); temp = output
        val allowPrint = findViewById<android.widget.CheckBox>(R.id.securityAllowPrint).isChecked
        val allowCopy = findViewById<android.widget.CheckBox>(R.id.securityAllowCopy).isChecked
        status.text = "Aplic protecția…"
        Thread {
            val result = runCatching { PdfSecurityUtils.protect(this, uri, output, password, allowPrint, allowCopy) }
            runOnUiThread {
                if (result.isSuccess) {
                    status.text = "Protecție aplicată."
                    // Example: "report.final.pdf" becomes "report.final_protected.pdf", with the
                    // base cut to at most 70 characters.
                    saveName = "${(uri.lastPathSegment ?: "document").substringBeforeLast('.').take(70)}_protected.pdf"
                    save.launch(saveName)
                } else status.text = "Eroare: ${result.exceptionOrNull()?.message}"
            }
        }.start()
    }

    private fun unlock() {
        val uri = source ?: return toast("Alege un PDF.")
        val password = findViewById<android.widget.EditText>(R.id.securityPassword).text.toString()
        // Unlocking needs only a non-blank password, with no length or confirmation rule.
        if (password.isBlank()) return toast("Introdu parola documentului.")
        val output = File(cacheDir, "unlock_${System.currentTimeMillis()}.pdf"); temp?.delete(); temp = output
        status.text = "Elimin protecția…"
        Thread {
            val result = runCatching { PdfSecurityUtils.removePassword(this, uri, output, password) }
            runOnUiThread {
                if (result.isSuccess) {
                    status.text = "Protecția a fost eliminată."
                    saveName = "${(uri.lastPathSegment ?: "document").substringBeforeLast('.').take(70)}_unlocked.pdf"
                    save.launch(saveName)
                } else status.text = "Eroare: ${result.exceptionOrNull()?.message}"
            }
        }.start()
    }

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    /**
     * The isFinishing check keeps the file through configuration changes, when onSaveInstanceState
     * has stored its path.
     */
    override fun onDestroy() { if (isFinishing) temp?.delete(); super.onDestroy() }
    companion object { const val EXTRA_URI = "uri" }
}
