/*
 * Produces a redacted copy of a PDF by turning each page into an image, reading its text with ML
 * Kit OCR, and painting black boxes over text lines that match the checked categories. The source
 * URI comes from the intent extra or the document picker and is kept in source. The run button
 * checks its inputs and then opens a save dialog. The save callback runs redact on a new thread,
 * which also reads the checkbox states, and results and page progress are posted back to the UI
 * thread.
 */
package ro.alrezo.pdfviewer

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Bundle
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

class SmartRedactActivity : SkinnedActivity() {

    companion object {
        const val EXTRA_URI = "uri"
    }

    private lateinit var status: TextView
    private lateinit var cnp: CheckBox
    private lateinit var iban: CheckBox
    private lateinit var email: CheckBox
    private lateinit var phone: CheckBox
    private lateinit var documentNumbers: CheckBox
    private var source: Uri? = null

    /**
     * The persistable read grant is attempted, but a failure is ignored, and the picked URI
     * replaces any earlier source.
     */
    private val picker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            runCatching { contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
            source = uri
            status.text = "PDF selectat. Alege informațiile care trebuie redactate."
        }
    }
    /**
     * Nothing happens if the save dialog is cancelled or no source is set; the count shown on
     * success is the number of masked lines.
     */
    private val save = registerForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { output ->
        val input = source
        if (output == null || input == null) return@registerForActivityResult
        status.text = "Redactare în curs..."
        Thread {
            val result = runCatching { redact(input, output) }
            runOnUiThread {
                result.onSuccess { count ->
                    status.text = "Redactare finalizată: $count zone acoperite permanent."
                    Toast.makeText(this, "PDF redactat salvat.", Toast.LENGTH_LONG).show()
                }.onFailure { status.text = "Eroare: ${it.message}" }
            }
        }.start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_smart_redact)
        status = findViewById(R.id.redactStatus)
        cnp = findViewById(R.id.redactCnp)
        iban = findViewById(R.id.redactIban)
        email = findViewById(R.id.redactEmail)
        phone = findViewById(R.id.redactPhone)
        documentNumbers = findViewById(R.id.redactDocumentNumbers)
        // A missing or blank extra leaves source null, so the user must pick a file.
        intent.getStringExtra(EXTRA_URI)?.takeIf { it.isNotBlank() }?.let {
            source = Uri.parse(it)
            status.text = "PDF primit din Viewer."
        }
        findViewById<TextView>(R.id.redactSelect).setOnClickListener {
            picker.launch(arrayOf("application/pdf", "application/x-pdf"))
        }
        findViewById<TextView>(R.id.redactRun).setOnClickListener {
            // Both checks run before the save dialog, so redact is only reached with a source and
            // at least one category.
            if (source == null) return@setOnClickListener Toast.makeText(this, "Selectează mai întâi un PDF.", Toast.LENGTH_SHORT).show()
            if (!cnp.isChecked && !iban.isChecked && !email.isChecked && !phone.isChecked && !documentNumbers.isChecked) {
                return@setOnClickListener Toast.makeText(this, "Bifează cel puțin un tip de informație.", Toast.LENGTH_SHORT).show()
            }
            save.launch("PDF_redactat.pdf")
        }
    }

    private fun redact(input: Uri, output: Uri): Int {
        val fd = contentResolver.openFileDescriptor(input, "r") ?: error("Nu pot deschide PDF-ul")
        // If the renderer cannot be built, the descriptor is closed here, because the try/finally
        // below has not been entered yet.
        val renderer = runCatching { PdfRenderer(fd) }.onFailure { fd.close() }.getOrThrow()
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        val pdf = PdfDocument()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; style = Paint.Style.FILL }
        var hits = 0
        try {
            // Read once here; the renderer is closed before queued progress updates may run.
            val pageCount = renderer.pageCount
            for (i in 0 until pageCount) {
                val page = renderer.openPage(i)
                val rendered = page.use { PdfRenderUtils.renderPage(it, 1800) }
                // Canvas needs a mutable bitmap, so the rendered page is copied before any boxes
                // are drawn.
                val bitmap = rendered.copy(Bitmap.Config.ARGB_8888, true) ?: error("Nu pot pregăti pagina pentru redactare")
                // Tasks.await blocks this worker thread until OCR for the page finishes, so it
                // must not run on the main thread.
                val text = Tasks.await(recognizer.process(InputImage.fromBitmap(bitmap, 0)))
                val canvas = Canvas(bitmap)
                text.textBlocks.forEach { block ->
                    block.lines.forEach { line ->
                        val value = line.text.trim()
                        // Removing spaces, dots and hyphens lets split numbers match, e.g. "07
                        // 21-234.567" becomes "0721234567", which the phone pattern accepts as 0,
                        // 7, then eight digits.
                        val compact = value.replace(Regex("[\\s.-]"), "")
                        // The whole line is masked if any enabled pattern matches anywhere in it.
                        // The email and document-number checks use the trimmed original text
                        // because they rely on dots and separators.
                        val shouldMask = (cnp.isChecked && Regex("""(?<!\d)[1-9]\d{12}(?!\d)""").containsMatchIn(compact)) ||
                            (iban.isChecked && Regex("""(?i)RO\d{2}[A-Z0-9]{16,30}""").containsMatchIn(compact)) ||
                            (email.isChecked && Regex("""[A-Z0-9._%+-]+@[A-Z0-9.-]+\.[A-Z]{2,}""", RegexOption.IGNORE_CASE).containsMatchIn(value)) ||
                            (phone.isChecked && Regex("""(?<!\d)(?:\+40|0040|0)[237]\d{8}(?!\d)""").containsMatchIn(compact)) ||
                            (documentNumbers.isChecked && Regex("""(?i)(?:CNP|CI|SERIA|NR\.?|PA[SȘ]APORT|CARD)\s*[:#-]?\s*[A-Z0-9-]{4,}""").containsMatchIn(value))
                        // A matching line without a bounding box is skipped and not counted.
                        val box = line.boundingBox ?: return@forEach
                        if (!shouldMask) return@forEach
                        // Each box is padded by 5 pixels on every side.
                        canvas.drawRect(box.left - 5f, box.top - 5f, box.right + 5f, box.bottom + 5f, paint)
                        hits++
                    }
                }
                // The output page is sized to the bitmap in pixels and numbered from 1, and it
                // holds only the painted image.
                val outPage = pdf.startPage(PdfDocument.PageInfo.Builder(bitmap.width, bitmap.height, i + 1).create())
                outPage.canvas.drawColor(Color.WHITE)
                outPage.canvas.drawBitmap(bitmap, 0f, 0f, null)
                pdf.finishPage(outPage)
                // Both bitmaps are released on every page so memory does not build up across
                // pages.
                bitmap.recycle()
                rendered.recycle()
                runOnUiThread { status.text = "Redactare pagina ${i + 1} / $pageCount" }
            }
            // The result is written only after all pages succeed, and a null stream raises an
            // error.
            contentResolver.openOutputStream(output, "w")?.use { pdf.writeTo(it) } ?: error("Nu pot scrie PDF-ul rezultat")
        } finally {
            runCatching { pdf.close() }
            runCatching { recognizer.close() }
            runCatching { renderer.close() }
            runCatching { fd.close() }
        }
        return hits
    }
}
