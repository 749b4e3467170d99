/*
 * Shows four converter entries. Three of them open their own activities directly. The PDF-to-Word
 * entry first asks the user to pick a PDF through the system document picker, then passes the
 * chosen URI and a readable name to ExportPdfActivity.
 */
package ro.alrezo.pdfviewer

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

/**
 * Hub de conversii: Word/imagini → PDF și PDF → Word/imagini.
 */
class ConvertersActivity : SkinnedActivity() {

    /**
     * Registered as a property initializer so the launcher exists before the activity starts. A
     * cancelled pick delivers null and is ignored.
     */
    private val pdfForWordPicker: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri == null) return@registerForActivityResult
        try {
            // Persisting read access is attempted so the URI can be reopened later, and any
            // failure is swallowed.
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (e: Throwable) {
            // Permisiunea persistentă e opțională; continuăm fără ea.
        }
        startActivity(Intent(this, ExportPdfActivity::class.java).apply {
            putExtra(ExportPdfActivity.EXTRA_URI, uri.toString())
            putExtra(ExportPdfActivity.EXTRA_TITLE, displayName(uri) ?: "Document.pdf")
            // Lets the target activity read the content URI carried in the extras.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_converters)

        findViewById<TextView>(R.id.converterWordPdf).setOnClickListener {
            startActivity(Intent(this, WordToPdfActivity::class.java))
        }
        findViewById<TextView>(R.id.converterImagesPdf).setOnClickListener {
            startActivity(Intent(this, ImagesToPdfActivity::class.java))
        }
        findViewById<TextView>(R.id.converterPdfWord).setOnClickListener {
            pdfForWordPicker.launch(arrayOf("application/pdf", "application/x-pdf"))
        }
        findViewById<TextView>(R.id.converterPdfImages).setOnClickListener {
            startActivity(Intent(this, PdfToImagesActivity::class.java))
        }
    }

    /**
     * For content URIs the provider's DISPLAY_NAME is preferred. If the query returns null or no
     * row, the last path segment is used, and the caller turns a null result into "Document.pdf".
     */
    private fun displayName(uri: Uri): String? {
        if (uri.scheme == "content") {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cur -> if (cur.moveToFirst()) return cur.getString(0) }
        }
        return uri.lastPathSegment
    }
}
