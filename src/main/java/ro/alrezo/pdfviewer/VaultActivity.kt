/*
 * Keeps private copies of PDFs in the app's internal storage and lists them only after a strong
 * biometric check succeeds. onCreate wires the buttons and starts authentication at once. A
 * successful prompt sets the unlocked flag, swaps the locked panel for the content panel and calls
 * render. Importing copies a picked document on a background thread under a name that does not
 * collide, then reports the result and re-renders on the UI thread. Tapping an entry hands it to
 * MainActivity through a FileProvider URI, and a long press offers deletion.
 */
package ro.alrezo.pdfviewer

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream

/** Seif privat PDF: import manual + deschidere doar după autentificare biometrică. */
class VaultActivity : SkinnedActivity() {

    /**
     * Created on first access; mkdirs has no effect when the folder already exists.
     */
    private val vaultDir by lazy { File(filesDir, "private_vault").apply { mkdirs() } }
    /**
     * Kept only in memory, so every new instance of the activity starts locked and needs a fresh
     * prompt; importFile and render both check it.
     */
    private var unlocked = false
    private lateinit var lockedPanel: LinearLayout
    private lateinit var contentPanel: LinearLayout
    private lateinit var list: LinearLayout

    /**
     * Registered as a field so the launcher exists before the activity starts; a cancelled picker
     * delivers null, which is ignored.
     */
    private val picker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { importFile(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vault)
        lockedPanel = findViewById(R.id.vaultLockedPanel)
        contentPanel = findViewById(R.id.vaultContentPanel)
        list = findViewById(R.id.vaultList)
        findViewById<TextView>(R.id.vaultUnlock).setOnClickListener { authenticate() }
        findViewById<TextView>(R.id.vaultImport).setOnClickListener {
            picker.launch(arrayOf("application/pdf"))
        }
        authenticate()
    }

    private fun authenticate() {
        val manager = BiometricManager.from(this)
        val allowed = BiometricManager.Authenticators.BIOMETRIC_STRONG
        // Without strong biometrics only a toast appears and the vault stays locked; the unlock
        // button can retry later.
        if (manager.canAuthenticate(allowed) != BiometricManager.BIOMETRIC_SUCCESS) {
            Toast.makeText(this, "Configurează biometria dispozitivului pentru a folosi Seiful.", Toast.LENGTH_LONG).show()
            return
        }
        val prompt = BiometricPrompt(
            this,
            ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                // Runs on the main executor, so views can be changed directly; failed or cancelled
                // attempts are not overridden and leave the vault locked.
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    unlocked = true
                    lockedPanel.visibility = View.GONE
                    contentPanel.visibility = View.VISIBLE
                    render()
                }
            }
        )
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Seif privat PDF")
            .setSubtitle("Deblochează cu biometrie")
            .setAllowedAuthenticators(allowed)
            .setNegativeButtonText("Anulează")
            .build()
        prompt.authenticate(info)
    }

    private fun importFile(uri: Uri) {
        if (!unlocked) return
        // The vault lists only .pdf files, so a name without that extension gets it.
        val name = plainFileName(queryName(uri)).ifBlank { "document_${System.currentTimeMillis()}.pdf" }.let { if (it.endsWith(".pdf", true)) it else "$it.pdf" }
        // The target name is chosen on the UI thread before copying starts.
        val target = uniqueFile(name)
        Thread {
            // Any failure deletes the partly written target, so a truncated PDF never shows in the
            // list.
            val result = runCatching {
                contentResolver.openInputStream(uri).use { input ->
                    checkNotNull(input) { "Nu pot citi PDF-ul" }
                    FileOutputStream(target).use { output -> input.copyTo(output) }
                }
            }.onFailure { target.delete() }
            runOnUiThread {
                Toast.makeText(this, if (result.isSuccess) "Document adăugat în Seif." else "Import eșuat: ${result.exceptionOrNull()?.message}", Toast.LENGTH_LONG).show()
                render()
            }
        }.start()
    }

    private fun render() {
        if (!unlocked) return
        list.removeAllViews()
        // A null from listFiles becomes an empty list through orEmpty; entries are shown newest
        // first.
        val files = vaultDir.listFiles()?.filter { it.extension.equals("pdf", true) }
            ?.sortedByDescending { it.lastModified() }.orEmpty()
        if (files.isEmpty()) {
            list.addView(TextView(this).apply {
                text = "Seiful este gol. Documentele importate sunt păstrate în spațiul privat al aplicației."
                setTextColor(SkinPrefs.color(this@VaultActivity, R.attr.appMuted))
                gravity = Gravity.CENTER
                setPadding(20, 50, 20, 50)
            })
            return
        }
        for (file in files) {
            list.addView(TextView(this).apply {
                text = "🔒  ${file.name}\n${formatBytes(file.length())}"
                setTextColor(SkinPrefs.color(this@VaultActivity, R.attr.appText))
                textSize = 14f
                setPadding(16, 16, 16, 16)
                background = getDrawable(R.drawable.list_item)
                setOnClickListener { openVaultFile(file) }
                setOnLongClickListener {
                    AlertDialog.Builder(this@VaultActivity)
                        .setTitle("Ștergi din Seif?")
                        .setMessage(file.name)
                        .setNegativeButton("Anulează", null)
                        .setPositiveButton("Șterge") { _, _ -> file.delete(); render() }
                        .show()
                    true
                }
            })
        }
    }

    private fun openVaultFile(file: File) {
        // The authority must match a FileProvider configured with that name, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        startActivity(Intent(this, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            // setType alone would clear the data, so both are set together.
            setDataAndType(uri, "application/pdf")
            // Lets MainActivity read the content URI even though the file is private to this app.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        })
    }

    /**
     * Asks the provider for the display name; an exception or empty cursor falls back to the URI's
     * last path segment, then to an empty string.
     */
    private fun queryName(uri: Uri): String = runCatching {
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
    }.getOrNull() ?: uri.lastPathSegment ?: ""

    /**
     * Drops any path part, e.g. "a/b/report.pdf" becomes "report.pdf"; "." or ".." become empty,
     * so importFile uses a timestamped name.
     */
    private fun plainFileName(raw: String): String {
        val name = raw.substringAfterLast('/').trim()
        return if (name == "." || name == "..") "" else name
    }

    private fun uniqueFile(name: String): File {
        var file = File(vaultDir, name)
        // Rejects any name whose canonical location is not directly inside the vault folder.
        require(file.canonicalFile.parentFile == vaultDir.canonicalFile) { "Nume de fișier invalid" }
        var i = 2
        val base = name.substringBeforeLast('.')
        // If "report.pdf" exists this tries "report_2.pdf", then "report_3.pdf", until one is
        // free.
        while (file.exists()) { file = File(vaultDir, "${base}_$i.pdf"); i++ }
        return file
    }

    private fun formatBytes(v: Long): String {
        val kb = v / 1024.0f
        val mb = kb / 1024.0f
        // Uses 1024-based units: 1048576 bytes gives "1.0 MB", while 512000 bytes gives "500 KB".
        return if (v >= 1048576) "%.1f MB".format(mb) else "%.0f KB".format(kb)
    }
}
