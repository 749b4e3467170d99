/*
 * Lets the user pick a PDF and then a destination folder, and writes every page there as a
 * separate JPEG or PNG image. A source arrives from the file picker or from the EXTRA_URI intent
 * extra, and loadSource stores it together with its display name. The export button needs that
 * source before it opens the folder picker. The folder picker checks write access and calls
 * export, which renders the pages on a background thread and posts progress back to the status
 * view through runOnUiThread.
 */
package ro.alrezo.pdfviewer

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Bundle
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.documentfile.provider.DocumentFile
import java.util.Locale

class PdfToImagesActivity : SkinnedActivity() {
    companion object {
        /**
         * The value is the string form of a Uri, and a blank value is ignored.
         */
        const val EXTRA_URI = "uri"
    }

    private var sourceName = "document.pdf"
    private var source: Uri? = null
    private lateinit var status: TextView

    private val picker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) loadSource(uri)
    }

    private val folderPicker = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { folder ->
        val pdf = source ?: return@registerForActivityResult
        if (folder == null) return@registerForActivityResult
        // A failed persistable grant is ignored, and export still uses the temporary grant from
        // the picker result.
        runCatching {
            contentResolver.takePersistableUriPermission(
                folder,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
        }
        val tree = DocumentFile.fromTreeUri(this, folder)
        if (tree == null || !tree.canWrite()) {
            Toast.makeText(this, "Folderul nu permite scrierea.", Toast.LENGTH_LONG).show()
            return@registerForActivityResult
        }
        export(pdf, tree)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf_to_images)
        status = findViewById(R.id.pdfImagesStatus)
        findViewById<TextView>(R.id.selectPdfForImages).setOnClickListener {
            picker.launch(arrayOf("application/pdf", "application/x-pdf"))
        }
        findViewById<TextView>(R.id.exportPdfImages).setOnClickListener {
            if (source == null) Toast.makeText(this, "Selectează întâi PDF-ul.", Toast.LENGTH_LONG).show()
            else folderPicker.launch(null)
        }
        // This runs after status is assigned, because loadSource writes to status.
        intent.getStringExtra(EXTRA_URI)?.takeIf { it.isNotBlank() }?.let { loadSource(Uri.parse(it)) }
    }

    private fun loadSource(uri: Uri) {
        source = uri
        runCatching {
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        sourceName = displayName(uri) ?: "document.pdf"
        status.text = "$sourceName • pregătit pentru export"
    }

    private fun export(uri: Uri, folder: DocumentFile) {
        // The format is read on the UI thread before the worker thread starts.
        val jpg = findViewById<RadioButton>(R.id.formatJpg).isChecked
        status.text = "Se exportă paginile..."
        Thread {
            // Any exception ends the whole export at the failing page, and pages already written
            // stay in the folder.
            runCatching {
                contentResolver.openFileDescriptor(uri, "r").use { descriptor ->
                    checkNotNull(descriptor) { "Nu pot deschide PDF-ul" }
                    PdfRenderer(descriptor).use { renderer ->
                        val base = sourceName.substringBeforeLast('.').ifBlank { "document" }
                        val pageCount = renderer.pageCount
                        repeat(pageCount) { index ->
                            renderer.openPage(index).use { page ->
                                val image = PdfRenderUtils.renderPage(page, 2200)
                                val ext = if (jpg) "jpg" else "png"
                                val mime = if (jpg) "image/jpeg" else "image/png"
                                // With base "report" and index 0, this gives "report_p001.jpg".
                                // The padding is three digits, so page 1000 becomes
                                // "report_p1000".
                                val name = String.format(Locale.ROOT, "%s_p%03d.%s", base, index + 1, ext)
                                // A null from createFile throws, and that stops the export at this
                                // page.
                                val file = checkNotNull(folder.createFile(mime, name)) { "Nu pot crea $name" }
                                contentResolver.openOutputStream(file.uri, "w").use { out ->
                                    checkNotNull(out) { "Nu pot scrie $name" }
                                    // JPEG uses quality 92, and PNG is lossless, so its quality
                                    // argument has no effect.
                                    if (jpg) image.compress(Bitmap.CompressFormat.JPEG, 92, out)
                                    else image.compress(Bitmap.CompressFormat.PNG, 100, out)
                                }
                                // Recycling each bitmap before the next page keeps only one
                                // rendered page in memory at a time.
                                image.recycle()
                                runOnUiThread { status.text = "Export: ${index + 1} / $pageCount" }
                            }
                        }
                    }
                }
            }.onSuccess {
                runOnUiThread { status.text = "Export terminat." }
            }.onFailure {
                // A throwable without a message shows as "Eroare: null".
                runOnUiThread { status.text = "Eroare: ${it.message}" }
            }
        }.start()
    }

    private fun displayName(uri: Uri): String? {
        // If the query returns null, the last path segment is used instead, and loadSource
        // replaces a null result with "document.pdf".
        val cursor = contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
            ?: return uri.lastPathSegment
        return cursor.use {
            // Index 0 is DISPLAY_NAME, the only projected column.
            if (it.moveToFirst()) it.getString(0) else uri.lastPathSegment
        }
    }
}
