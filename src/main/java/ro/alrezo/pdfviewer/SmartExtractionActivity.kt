/*
 * Lets the user pick a PDF, or take one passed in by the viewer, then runs OCR on a worker thread
 * and parses the recognized text into named fields. The selected document is kept in `source`,
 * which `runExtraction` requires. OCR progress and the final result are posted back to the UI
 * thread. A successful run both displays the fields and serializes them into `lastCsv`, which the
 * CSV button and the save callback read, so extraction must succeed before anything can be saved.
 */
package ro.alrezo.pdfviewer

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import java.io.OutputStreamWriter

class SmartExtractionActivity : SkinnedActivity() {
    companion object { const val EXTRA_URI = "uri" }

    private lateinit var status: TextView
    private lateinit var output: TextView
    /**
     * Null until a PDF is picked or received through `EXTRA_URI`; `runExtraction` refuses to start
     * while it is null.
     */
    private var source: Uri? = null
    /**
     * Stays empty until an extraction succeeds, and a later failed run leaves the previous CSV in
     * place.
     */
    private var lastCsv = ""

    private val picker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // Any failure to persist the read grant is swallowed, and the URI is still used for
            // this session.
            runCatching { contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
            source = uri
            status.text = "PDF selectat."
        }
    }

    private val saveCsv = registerForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        if (uri != null && lastCsv.isNotBlank()) {
            // A null stream becomes an exception through `!!`, which `runCatching` captures and
            // the failure toast reports. Mode "w" overwrites the target, and `use` closes the
            // writer.
            val result = runCatching { contentResolver.openOutputStream(uri, "w")!!.let { OutputStreamWriter(it, Charsets.UTF_8).use { w -> w.write(lastCsv) } } }
            result.onSuccess { Toast.makeText(this, "CSV salvat.", Toast.LENGTH_SHORT).show() }
            result.onFailure { Toast.makeText(this, "Eroare: ${it.message}", Toast.LENGTH_LONG).show() }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_smart_extraction)
        status = findViewById(R.id.extractStatus)
        output = findViewById(R.id.extractOutput)
        // A missing or blank extra is ignored, and the user must then pick a file.
        intent.getStringExtra(EXTRA_URI)?.takeIf { it.isNotBlank() }?.let { source = Uri.parse(it); status.text = "PDF primit din Viewer." }
        findViewById<TextView>(R.id.extractSelect).setOnClickListener { picker.launch(arrayOf("application/pdf", "application/x-pdf")) }
        findViewById<TextView>(R.id.extractRun).setOnClickListener { runExtraction() }
        findViewById<TextView>(R.id.extractCsv).setOnClickListener {
            if (lastCsv.isBlank()) Toast.makeText(this, "Rulează mai întâi extragerea.", Toast.LENGTH_SHORT).show() else saveCsv.launch("date_extrase.csv")
        }
    }

    private fun runExtraction() {
        val uri = source ?: run { Toast.makeText(this, "Selectează un PDF.", Toast.LENGTH_SHORT).show(); return }
        status.text = "OCR și analiză..."
        // The OCR call blocks, so it runs off the main thread, and every view update is posted
        // back with `runOnUiThread`.
        Thread {
            val result = runCatching {
                // Progress is reported per page, for example "OCR pagina 2 / 5".
                OcrTextExtractor.extract(this, uri) { done, total -> runOnUiThread { status.text = "OCR pagina $done / $total" } }
            }
            runOnUiThread {
                result.onFailure { status.text = "Eroare: ${it.message}" }
                // For example, key Total with value `5 "lei"` and a newline then `x` becomes the
                // row `"Total","5 ""lei"" | x"`.
                result.onSuccess { ocr ->
                    val fields = extract(ocr.text)
                    // Each field is shown as its key, then its value on the next line, with a
                    // blank value shown as a dash and a blank line between fields.
                    output.text = fields.entries.joinToString("\n\n") { "${it.key}:\n${it.value.ifBlank { "—" }}" }
                    // Quotes are doubled and newlines flattened so each field fits one CSV cell
                    lastCsv = "Câmp,Valoare\n" + fields.entries.joinToString("\n") { (k, v) ->
                        "\"${k.replace("\"", "\"\"")}\",\"${v.replace("\"", "\"\"").replace("\n", " | ")}\""
                    }
                    status.text = "Extragere finalizată. Verifică datele înainte de utilizare."
                }
            }
        }.start()
    }

    /**
     * The returned `LinkedHashMap` iterates in insertion order, so display lines and CSV rows
     * follow the extractor's field order.
     */
    private fun extract(text: String): LinkedHashMap<String, String> {
        return SmartDataExtractor.extract(text)
    }
}
