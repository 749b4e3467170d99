/*
 * Lets the user choose a PDF, or receive one through an intent extra, and then find the pages
 * whose recognised text contains a query. Each page is rendered to a bitmap and passed to ML Kit
 * text recognition, and lines containing the query are collected, ignoring case. Pages run one at
 * a time: processPage starts the next page only from the completion listener of the current one.
 * The renderer and its descriptor are shared state that startSearch opens and closePdf releases.
 */
package ro.alrezo.pdfviewer

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

/** OCR search inside a selected PDF. */
class SearchPdfActivity : SkinnedActivity() {
    /**
     * Intent extra key whose value is the PDF uri as a string, parsed in onCreate.
     */
    companion object { const val EXTRA_URI = "uri" }

    private lateinit var status: TextView
    private lateinit var results: TextView
    private lateinit var query: EditText
    private val recognizer: TextRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    /**
     * Holds one entry per page that matched or failed OCR; finishSearch reports its size as the
     * number of pages.
     */
    private val found = mutableListOf<String>()
    private var renderer: PdfRenderer? = null
    private var fd: ParcelFileDescriptor? = null
    private var source: Uri? = null
    /**
     * Set once the PDF opens and cleared in finishSearch, so a second tap cannot start an
     * overlapping page chain.
     */
    private var running = false

    private val picker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // Wrapped in runCatching because the provider may not offer a persistable grant; the
            // uri is still kept and used while the current grant lasts.
            runCatching { contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
            source = uri
            status.text = "PDF selectat. Scrie textul și pornește căutarea."
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_pdf)
        status = findViewById(R.id.searchPdfStatus)
        results = findViewById(R.id.ocrResults)
        query = findViewById(R.id.ocrQuery)
        findViewById<TextView>(R.id.selectSearchPdf).setOnClickListener { picker.launch(arrayOf("application/pdf", "application/x-pdf")) }
        findViewById<TextView>(R.id.runOcrSearch).setOnClickListener { startSearch() }

        intent.getStringExtra(EXTRA_URI)?.takeIf { it.isNotBlank() }?.let {
            source = Uri.parse(it)
            status.text = "PDF primit din Viewer. Scrie textul și pornește căutarea."
        }
    }

    private fun startSearch() {
        if (running) return
        val uri = source
        val needle = query.text.toString().trim()
        if (uri == null || needle.isBlank()) {
            Toast.makeText(this, "Selectează PDF-ul și completează textul căutat.", Toast.LENGTH_LONG).show()
            return
        }
        // Releases a renderer and descriptor left open by an earlier search before opening new
        // ones.
        closePdf()
        try {
            fd = contentResolver.openFileDescriptor(uri, "r")
            // A null descriptor is turned into an exception so the catch block shows the error and
            // closes whatever was opened.
            renderer = PdfRenderer(fd ?: throw IllegalStateException("Nu pot deschide PDF-ul"))
            found.clear()
            results.text = ""
            running = true
            // Returns once OCR for the first page is queued; the remaining pages follow through
            // the listeners.
            processPage(0, needle)
        } catch (exception: Exception) {
            status.text = "Eroare: ${exception.message}"
            closePdf()
        }
    }

    private fun processPage(index: Int, needle: String) {
        val currentRenderer = renderer ?: return finishSearch()
        // For a 3-page PDF, indices 0 to 2 are processed and index 3 ends the search.
        if (index >= currentRenderer.pageCount) return finishSearch()
        status.text = "OCR: pagina ${index + 1} / ${currentRenderer.pageCount}"
        // The page is closed by use as soon as its bitmap exists, because PdfRenderer allows only
        // one open page at a time.
        val bitmap: Bitmap = currentRenderer.openPage(index).use { page -> PdfRenderUtils.renderPage(page, 1600) }
        recognizer.process(InputImage.fromBitmap(bitmap, 0))
            .addOnSuccessListener { visionText ->
                val normalizedNeedle = needle.lowercase()
                // Both sides are lowercased, so the query "total" matches the line "SUBTOTAL: 10".
                val matchingLines = visionText.text.lines().filter { it.lowercase().contains(normalizedNeedle) }
                if (matchingLines.isNotEmpty()) {
                    // Keeps at most six matching lines per page.
                    found.add("Pagina ${index + 1}\n" + matchingLines.take(6).joinToString("\n"))
                    results.text = found.joinToString("\n\n──────────\n\n")
                }
            }
            .addOnFailureListener { exception ->
                found.add("Pagina ${index + 1}: OCR indisponibil (${exception.message})")
            }
            .addOnCompleteListener {
                // The completion listener runs after success or failure, so the bitmap is freed
                // only after OCR is done with it, and the chain moves to the next page either way.
                bitmap.recycle()
                processPage(index + 1, needle)
            }
    }

    private fun finishSearch() {
        running = false
        // The count includes pages whose entry records an OCR failure.
        status.text = if (found.isEmpty()) "Căutare terminată: niciun rezultat." else "Căutare terminată: ${found.size} pagini cu rezultate."
        if (found.isEmpty()) results.text = "Textul nu a fost găsit."
        closePdf()
    }

    private fun closePdf() {
        // The renderer is closed before its descriptor, and each close sits in runCatching so a
        // failure does not stop the fields from being cleared.
        runCatching { renderer?.close() }
        renderer = null
        runCatching { fd?.close() }
        fd = null
    }

    override fun onDestroy() {
        closePdf()
        recognizer.close()
        super.onDestroy()
    }
}
