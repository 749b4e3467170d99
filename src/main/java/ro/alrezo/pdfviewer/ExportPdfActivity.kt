/*
 * Opens a PDF given by URI, runs ML Kit text recognition on it one page at a time, and saves the
 * recognized text as TXT or DOCX through the system create-document picker. onCreate reads the
 * intent extras and openPdf keeps the file descriptor and PdfRenderer open for the activity's
 * lifetime. A format button calls requestExport, which either launches the save at once from
 * cached text or starts extractAllPages. extractPage renders one page, hands it to the recognizer,
 * and continues from that page's callback, so pages run strictly in sequence. extractionToken and
 * the extracting flag gate every callback, so cancel or destroy make in-flight results be dropped.
 */
package ro.alrezo.pdfviewer

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.OutputStreamWriter

class ExportPdfActivity : SkinnedActivity() {
    private enum class ExportFormat { TXT, DOCX }

    private lateinit var titleView: TextView
    private lateinit var statusView: TextView
    private lateinit var previewView: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var txtButton: Button
    private lateinit var docxButton: Button
    private lateinit var cancelButton: Button

    private var pdfUri: Uri? = null
    private var pdfTitle: String = "Document PDF"
    /**
     * Owned by this activity and closed in onDestroy after the renderer; a null renderer makes
     * extraction do nothing.
     */
    private var fileDescriptor: ParcelFileDescriptor? = null
    private var renderer: PdfRenderer? = null
    /**
     * Format to save once OCR finishes; launchSave and cancelExtraction clear it so a finished
     * pass never opens a stale picker.
     */
    private var requestedFormat: ExportFormat? = null
    /**
     * Stays null until a full pass completes; after that, every export reuses these strings
     * without running OCR again.
     */
    private var extractedPages: List<String>? = null
    private var extracting = false
    // Incremented on start, cancel and destroy so stale OCR callbacks are ignored.
    private var extractionToken = 0

    private val recognizer: TextRecognizer by lazy {
        TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    }

    /**
     * Launchers are registered as fields because the result API must be registered before the
     * activity starts; a picker dismissed without a choice yields a null URI and nothing is
     * written.
     */
    private val saveTxt: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.CreateDocument("text/plain")
    ) { uri -> uri?.let(::writeTxt) }

    private val saveDocx: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.CreateDocument(DOCX_MIME)
    ) { uri -> uri?.let(::writeDocx) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_export_pdf)
        bindViews()
        bindActions()

        // A missing or blank URI ends the activity before any file is touched.
        val uriText = intent.getStringExtra(EXTRA_URI)
        if (uriText.isNullOrBlank()) {
            Toast.makeText(this, "PDF indisponibil.", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        pdfUri = Uri.parse(uriText)
        pdfTitle = intent.getStringExtra(EXTRA_TITLE).takeUnless { it.isNullOrBlank() } ?: "Document PDF"
        titleView.text = pdfTitle
        openPdf()
    }

    private fun bindViews() {
        titleView = findViewById(R.id.exportTitle)
        statusView = findViewById(R.id.exportStatus)
        previewView = findViewById(R.id.exportPreview)
        progressBar = findViewById(R.id.exportProgress)
        txtButton = findViewById(R.id.exportTxtButton)
        docxButton = findViewById(R.id.exportDocxButton)
        cancelButton = findViewById(R.id.cancelExportButton)
    }

    private fun bindActions() {
        findViewById<Button>(R.id.closeExportButton).setOnClickListener { finish() }
        txtButton.setOnClickListener { requestExport(ExportFormat.TXT) }
        docxButton.setOnClickListener { requestExport(ExportFormat.DOCX) }
        cancelButton.setOnClickListener {
            if (extracting) cancelExtraction() else finish()
        }
    }

    private fun openPdf() {
        try {
            // error() throws IllegalStateException, so a missing URI, an unopenable file or a
            // zero-page PDF all reach the catch below and close the activity.
            val uri = pdfUri ?: error("PDF indisponibil")
            fileDescriptor = contentResolver.openFileDescriptor(uri, "r")
                ?: error("Fișierul nu poate fi deschis")
            val pdfRenderer = PdfRenderer(fileDescriptor!!)
            renderer = pdfRenderer
            val count = pdfRenderer.pageCount
            if (count <= 0) error("PDF fără pagini")
            // Progress is counted in completed pages, so max is the page count.
            progressBar.max = count
            progressBar.progress = 0
            statusView.text = "$count pagini • alege Word sau TXT"
            previewView.text = "Conversia folosește OCR, deci funcționează și pentru PDF-uri scanate. Pentru documente mari poate dura câteva secunde pe pagină."
        } catch (error: Exception) {
            Toast.makeText(this, "Nu pot deschide PDF-ul: ${error.message}", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    /**
     * Records the newest choice first, so a save launched after OCR uses it; while extraction runs
     * the call only updates the format.
     */
    private fun requestExport(format: ExportFormat) {
        requestedFormat = format
        if (extractedPages != null) {
            launchSave(format)
            return
        }
        if (extracting) return
        extractAllPages()
    }

    private fun extractAllPages() {
        val currentRenderer = renderer ?: return
        // A fresh token marks this run; callbacks still carrying an older token return without
        // touching state.
        val token = ++extractionToken
        extracting = true
        setBusy(true)
        progressBar.progress = 0
        statusView.text = "Pornesc OCR pentru ${currentRenderer.pageCount} pagini…"
        previewView.text = "Nu închide aplicația în timpul conversiei."
        // Pre-sized with empty strings so each page result is stored at its own index.
        val pages = MutableList(currentRenderer.pageCount) { "" }
        extractPage(0, pages, token)
    }

    private fun extractPage(index: Int, pages: MutableList<String>, token: Int) {
        val currentRenderer = renderer ?: return
        if (token != extractionToken || !extracting) return
        // Past the last page: freeze the results, show a preview, and launch any pending save.
        if (index >= currentRenderer.pageCount) {
            extracting = false
            extractedPages = pages.toList()
            setBusy(false)
            progressBar.progress = progressBar.max
            val chars = pages.sumOf { it.length }
            statusView.text = "OCR finalizat • ${pages.size} pagini • $chars caractere"
            previewView.text = buildPreview(pages)
            requestedFormat?.let { launchSave(it) }
            return
        }

        statusView.text = "OCR pagina ${index + 1} / ${currentRenderer.pageCount}…"
        progressBar.progress = index

        var bitmap: Bitmap? = null
        var openPage: PdfRenderer.Page? = null
        try {
            val page = currentRenderer.openPage(index).also { openPage = it }
            // Upscales small pages for OCR but never shrinks below native size. A 612×792 page
            // gives min(1800/612 = 2.94, 2800/792 = 3.54) = 2.94, capped to 2.25, so the bitmap is
            // 1377×1782; a 2000×3000 page gives 0.9, raised to 1.
            val scale = minOf(2.25f, minOf(1_800f / page.width, 2_800f / page.height)).coerceAtLeast(1f)
            bitmap = Bitmap.createBitmap(
                (page.width * scale).toInt().coerceAtLeast(1),
                (page.height * scale).toInt().coerceAtLeast(1),
                Bitmap.Config.ARGB_8888
            )
            // Areas the page does not paint stay white instead of transparent.
            bitmap.eraseColor(android.graphics.Color.WHITE)
            val matrix = Matrix().apply { postScale(scale, scale) }
            page.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            // Closed before recognition starts so the next openPage is not blocked by this one.
            page.close()

            // Copied into a val so both listeners capture the same non-null bitmap.
            val rendered = bitmap ?: error("Nu pot crea imaginea paginii")
            val image = InputImage.fromBitmap(rendered, 0)
            recognizer.process(image)
                .addOnSuccessListener { result ->
                    rendered.recycle()
                    if (token != extractionToken || !extracting) return@addOnSuccessListener
                    pages[index] = normalizeOcrText(result.text)
                    progressBar.progress = index + 1
                    extractPage(index + 1, pages, token)
                }
                .addOnFailureListener { error ->
                    rendered.recycle()
                    if (token != extractionToken || !extracting) return@addOnFailureListener
                    // A failed page keeps its slot with a marker, so the export still shows every
                    // page number.
                    pages[index] = "[Eroare OCR: ${error.message ?: "necunoscută"}]"
                    progressBar.progress = index + 1
                    extractPage(index + 1, pages, token)
                }
        } catch (error: Exception) {
            // A page left open by a failed render would make every later openPage throw.
            runCatching { openPage?.close() }
            // The bitmap may already exist if rendering threw after it was created.
            bitmap?.let { if (!it.isRecycled) it.recycle() }
            pages[index] = "[Pagina nu a putut fi analizată: ${error.message ?: "eroare"}]"
            progressBar.progress = index + 1
            extractPage(index + 1, pages, token)
        }
    }

    private fun cancelExtraction() {
        // Bumping the token makes the pending callback discard its result; extractedPages stays
        // null, so the next export restarts from page 0.
        extractionToken++
        extracting = false
        requestedFormat = null
        setBusy(false)
        progressBar.progress = 0
        statusView.text = "Conversie anulată."
        previewView.text = "Poți porni din nou exportul în Word sau TXT."
    }

    private fun setBusy(busy: Boolean) {
        txtButton.isEnabled = !busy
        docxButton.isEnabled = !busy
        cancelButton.text = if (busy) "Anulează conversia" else "Închide"
        // The bar stays visible whether or not work is running.
        progressBar.visibility = View.VISIBLE
    }

    private fun launchSave(format: ExportFormat) {
        // Cleared before launching so completing another pass cannot reopen this picker.
        requestedFormat = null
        val base = safeBaseName(pdfTitle)
        when (format) {
            ExportFormat.TXT -> saveTxt.launch("$base.txt")
            ExportFormat.DOCX -> saveDocx.launch("$base.docx")
        }
    }

    private fun writeTxt(uri: Uri) {
        val pages = extractedPages ?: return
        try {
            contentResolver.openOutputStream(uri, "w")?.use { output ->
                OutputStreamWriter(output, Charsets.UTF_8).use { writer ->
                    writer.write("\uFEFF")
                    writer.write(pdfTitle)
                    writer.write("\nConversie PDF → TXT prin OCR\n\n")
                    pages.forEachIndexed { index, text ->
                        writer.write("===== Pagina ${index + 1} =====\n")
                        // Blank pages get a placeholder so their headings are not followed by
                        // nothing.
                        writer.write(text.ifBlank { "[Fără text detectat]" })
                        writer.write("\n\n")
                    }
                }
            } ?: error("Destinație indisponibilă")
            Toast.makeText(this, "TXT salvat.", Toast.LENGTH_LONG).show()
            statusView.text = "TXT salvat cu succes."
        } catch (error: Exception) {
            Toast.makeText(this, "Nu pot salva TXT: ${error.message}", Toast.LENGTH_LONG).show()
        }
    }

    private fun writeDocx(uri: Uri) {
        val pages = extractedPages ?: return
        try {
            contentResolver.openOutputStream(uri, "w")?.use { output ->
                DocxWriter.write(output, pdfTitle, pages)
            } ?: error("Destinație indisponibilă")
            Toast.makeText(this, "Word DOCX salvat.", Toast.LENGTH_LONG).show()
            statusView.text = "Word DOCX salvat cu succes."
        } catch (error: Exception) {
            Toast.makeText(this, "Nu pot salva DOCX: ${error.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Blank pages are skipped and the joined text is cut at 1800 characters with an ellipsis; 2000
     * characters of text show the first 1800.
     */
    private fun buildPreview(pages: List<String>): String {
        val merged = pages.asSequence()
            .filter { it.isNotBlank() }
            .joinToString("\n\n")
            .trim()
        if (merged.isBlank()) return "OCR finalizat, dar nu a fost detectat text."
        if (merged.length <= 1_800) return merged
        return merged.substring(0, 1_800) + "…"
    }

    /**
     * Example: "a  \r\n\r\n\r\nb" becomes "a  \n\n\nb", then "a\n\n\nb" once trailing spaces
     * before line breaks go, then "a\n\nb" as three or more newlines collapse to one blank line.
     */
    private fun normalizeOcrText(raw: String): String =
        raw.replace("\r\n", "\n")
            .replace(Regex("[ \\t]+\\n"), "\n")
            .replace(Regex("\\n{3,}"), "\n\n")
            .trim()

    /**
     * Drops a trailing ".pdf" in any case and replaces characters that many file systems reject:
     * "Raport: Q1.PDF" becomes "Raport_ Q1".
     */
    private fun safeBaseName(name: String): String {
        val normalized = name.replace(Regex("(?i)\\.pdf$"), "")
            .replace(Regex("[\\\\/:*?\"<>|]"), "_")
            .trim()
        return normalized.ifBlank { "Document_convertit" }
    }

    override fun onDestroy() {
        // Invalidates any OCR callback that arrives after teardown, before the recognizer and
        // renderer are closed.
        extractionToken++
        extracting = false
        recognizer.close()
        // The renderer is closed before the descriptor it reads from.
        renderer?.close()
        renderer = null
        fileDescriptor?.close()
        fileDescriptor = null
        super.onDestroy()
    }

    companion object {
        /**
         * Keys for the launching intent; the URI extra is required as a string, the title is
         * optional.
         */
        const val EXTRA_URI = "export_pdf_uri"
        const val EXTRA_TITLE = "export_pdf_title"
        private const val DOCX_MIME =
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
    }
}
