/*
 * Lets the user pick a PDF, then either save a new PDF built from the pages listed in a text spec,
 * or split every page into its own file inside a chosen folder. loadSource fills the shared state
 * (source, sourceName, pages) and seeds the spec field. Both save launchers read that state and
 * pass zero-based page indices to PdfRenderUtils.writePages on a background thread. Progress and
 * results are posted back to the status view with runOnUiThread. onCreate only launches either
 * save picker once a PDF has been loaded.
 */
package ro.alrezo.pdfviewer

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.documentfile.provider.DocumentFile
import java.util.Locale

class OrganizePdfActivity : SkinnedActivity() {

    private lateinit var status: TextView
    private lateinit var spec: EditText
    /**
     * Stays null until a document is loaded; both result callbacks return early while it is null.
     */
    private var source: Uri? = null
    /**
     * Zero when the page count could not be read; parseSpec then accepts no page and the split
     * loop writes nothing.
     */
    private var pages: Int = 0
    private var sourceName: String = "document.pdf"

    private val picker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) loadSource(uri)
    }

    private val saveOrganized = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/pdf")
    ) { destination ->
        val src = source ?: return@registerForActivityResult
        if (destination == null) return@registerForActivityResult
        // Indices are zero-based and may repeat or run backwards; writePages receives them in
        // exactly this order.
        val selected = parseSpec(spec.text.toString(), pages)
        if (selected.isEmpty()) {
            Toast.makeText(this, "Nu există pagini valide în selecție.", Toast.LENGTH_LONG).show()
            return@registerForActivityResult
        }
        status.text = "Se creează PDF-ul..."
        Thread {
            val result = runCatching {
                // A null stream is turned into an error, so the status shows a failure instead of
                // a success.
                contentResolver.openOutputStream(destination, "w")?.use { out ->
                    PdfRenderUtils.writePages(this, src, selected, out)
                } ?: error("Destinație indisponibilă")
            }
            runOnUiThread {
                status.text = if (result.isSuccess) "PDF creat: ${selected.size} pagini." else "Eroare: ${result.exceptionOrNull()?.message}"
            }
        }.start()
    }

    private val splitFolder = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { tree ->
        val src = source ?: return@registerForActivityResult
        if (tree == null) return@registerForActivityResult
        // A failure to persist the grant is ignored; the writability check below decides whether
        // splitting goes on.
        runCatching {
            contentResolver.takePersistableUriPermission(
                tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
        }
        val doc = DocumentFile.fromTreeUri(this, tree)
        if (doc == null || !doc.canWrite()) {
            Toast.makeText(this, "Folderul nu permite scrierea.", Toast.LENGTH_LONG).show()
            return@registerForActivityResult
        }
        status.text = "Se separă $pages pagini..."
        Thread {
            // The count is read once, so the loop bound and the final message use the same number.
            val total = pages
            val result = runCatching {
                val base = sourceName.substringBeforeLast('.').ifBlank { "document" }
                for (i in 0 until total) {
                    // For a source named "report.pdf", index 0 becomes "report_p001.pdf"; the
                    // three-digit padding keeps names sorted in page order up to 999 pages.
                    val name = String.format(Locale.ROOT, "%s_p%03d.pdf", base, i + 1)
                    // A null result stops the loop with an error, and files already written stay
                    // in the folder.
                    val file = doc.createFile("application/pdf", name) ?: error("Nu pot crea $name")
                    contentResolver.openOutputStream(file.uri, "w")?.use { out ->
                        PdfRenderUtils.writePages(this, src, listOf(i), out)
                    } ?: error("Nu pot scrie $name")
                    // Posted once per page, so the status counts up while the loop keeps running
                    // in the background.
                    runOnUiThread { status.text = "Split: ${i + 1} / $total" }
                }
            }
            runOnUiThread {
                status.text = if (result.isSuccess) "Split finalizat: $total PDF-uri." else "Eroare: ${result.exceptionOrNull()?.message}"
            }
        }.start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_organize_pdf)
        status = findViewById(R.id.organizeStatus)
        spec = findViewById(R.id.pageSpec)

        findViewById<TextView>(R.id.selectOrganizePdf).setOnClickListener {
            picker.launch(arrayOf("application/pdf", "application/x-pdf"))
        }
        findViewById<TextView>(R.id.createOrganizedPdf).setOnClickListener {
            if (source == null) { Toast.makeText(this, "Selectează întâi un PDF.", Toast.LENGTH_LONG).show(); return@setOnClickListener }
            saveOrganized.launch(sourceName.substringBeforeLast('.') + "_organizat.pdf")
        }
        findViewById<TextView>(R.id.splitAllPages).setOnClickListener {
            if (source == null) { Toast.makeText(this, "Selectează întâi un PDF.", Toast.LENGTH_LONG).show(); return@setOnClickListener }
            splitFolder.launch(null)
        }

        // Another screen can pass a URI string under EXTRA_URI; blank values are ignored.
        intent.getStringExtra(EXTRA_URI)?.takeIf { it.isNotBlank() }?.let { loadSource(Uri.parse(it)) }
    }

    private fun loadSource(uri: Uri) {
        // Persisting read access can fail for URIs that were not granted as persistable; that
        // failure is ignored and the URI is still loaded.
        runCatching {
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        source = uri
        sourceName = displayName(uri) ?: "document.pdf"
        // Any failure while reading the count yields 0 pages, which leaves the spec field
        // untouched.
        pages = runCatching { PdfRenderUtils.pageCount(this, uri) }.getOrDefault(0)
        status.text = "$sourceName • $pages pagini"
        // The default spec selects every page, for example "1-12" for a 12-page file.
        if (pages > 0) spec.setText("1-$pages")
    }

    private fun displayName(uri: Uri): String? {
        // When the query returns no cursor, or a cursor with no row, the name falls back to the
        // URI's last path segment.
        val cursor = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?: return uri.lastPathSegment
        cursor.use {
            if (it.moveToFirst()) return it.getString(0)
        }
        return uri.lastPathSegment
    }

    // Parses a spec like "1-3, 7, 9-5" into zero-based page indices, skipping pages out of range.
    private fun parseSpec(raw: String, pageCount: Int): List<Int> {
        val output = mutableListOf<Int>()
        raw.split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach { token ->
            if ('-' in token) {
                // With limit = 2, text after a second dash stays in the end part, so "2-4-6" fails
                // toIntOrNull and is dropped; "-3" has an empty start and is dropped too.
                val parts = token.split('-', limit = 2)
                val start = parts.getOrNull(0)?.trim()?.toIntOrNull()
                val end = parts.getOrNull(1)?.trim()?.toIntOrNull()
                if (start != null && end != null) {
                    // A reversed range counts down: with 8 pages, "9-5" skips 9 and yields 7, 6,
                    // 5, 4.
                    val range = if (start <= end) start..end else start downTo end
                    // Duplicates are kept, so "1-2, 2" yields [0, 1, 1].
                    for (page in range) if (page in 1..pageCount) output += page - 1
                }
            } else {
                val page = token.toIntOrNull()
                // A single page such as "7" becomes index 6; zero, negative or too-large numbers
                // are skipped.
                if (page != null && page in 1..pageCount) output += page - 1
            }
        }
        return output
    }

    companion object {
        const val EXTRA_URI = "uri"
    }
}
