/*
 * Lets the user pick several PDFs and save them merged into one new document. Each pick replaces
 * the selection and tries to keep read access to the files. Creating requires at least two files,
 * then asks for a destination. The merge runs on a background thread through PdfRenderUtils.merge,
 * and the outcome is posted back to the status text.
 */
package ro.alrezo.pdfviewer

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts

class MergePdfActivity : SkinnedActivity() {
    private lateinit var status: TextView
    /**
     * Each pick replaces the whole list, and both the create button and the save callback require
     * at least two entries.
     */
    private val selected = mutableListOf<Uri>()

    private val picker = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        selected.clear(); selected += uris
        // A failed persistable grant is ignored, so the URI stays selected anyway.
        selected.forEach { uri -> runCatching { contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) } }
        status.text = if (selected.size >= 2) "${selected.size} PDF-uri selectate. Poți crea documentul final." else "Selectează cel puțin două PDF-uri."
    }
    private val save = registerForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { uri ->
        if (uri != null && selected.size >= 2) {
            status.text = "Se unesc PDF-urile..."
            // The worker merges a copy, since a new pick replaces the selection meanwhile.
            val files = selected.toList()
            Thread {
                val result = runCatching {
                    // A null stream raises an error, so it reaches the failure branch like any
                    // merge exception.
                    contentResolver.openOutputStream(uri, "w")?.use { PdfRenderUtils.merge(this, files, it) } ?: error("Destinație indisponibilă")
                }
                runOnUiThread { result.onSuccess { status.text = "PDF creat cu succes."; Toast.makeText(this, "PDF-urile au fost unite.", Toast.LENGTH_SHORT).show() }.onFailure { status.text = "Eroare: ${it.message}" } }
            }.start()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_merge_pdf)
        status = findViewById(R.id.mergeStatus)
        findViewById<TextView>(R.id.selectMergeFiles).setOnClickListener { picker.launch(arrayOf("application/pdf", "application/x-pdf")) }
        findViewById<TextView>(R.id.createMergedPdf).setOnClickListener {
            if (selected.size < 2) Toast.makeText(this, "Selectează cel puțin două PDF-uri.", Toast.LENGTH_LONG).show() else save.launch("PDF_unit.pdf")
        }
    }
}
