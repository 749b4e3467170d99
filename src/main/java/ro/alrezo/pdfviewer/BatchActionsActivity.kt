/*
 * Lets the user pick several PDFs and run one action on the whole selection: merge them into a new
 * PDF, add them to the cloud queue, share them, or OCR each one into a CSV report. The picker
 * fills the shared selected list, and every action reads it. The merge and OCR paths copy that
 * list before working on a background thread. The merge writes straight to the file chosen in the
 * save dialog. The OCR pass first builds the whole report into pendingCsv and only then opens the
 * CSV save dialog that writes it.
 */
package ro.alrezo.pdfviewer

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import java.io.OutputStreamWriter

class BatchActionsActivity : SkinnedActivity() {
    private val selected = mutableListOf<Uri>()
    private lateinit var status: TextView
    /**
     * Carries the finished OCR report from the background pass to the csvSave callback, which
     * writes nothing while it is blank.
     */
    private var pendingCsv = ""
    /**
     * A cancelled pick returns an empty list, so it also clears the previous selection.
     */
    private val picker = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        selected.clear(); selected += uris
        // Each grant is tried on its own and failures are ignored, so a provider that refuses
        // persistable access does not stop the rest.
        selected.forEach{ runCatching{contentResolver.takePersistableUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION)} }
        status.text = "${selected.size} documente selectate."
    }
    /**
     * Rechecks the two-document minimum because the selection can change before the result
     * arrives; a null uri means the dialog was cancelled. A null output stream throws inside
     * runCatching and is reported as an error on the UI thread.
     */
    private val mergeSave = registerForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { uri -> if(uri!=null&&selected.size>=2){ status.text="Se unesc documentele..."; val docs=selected.toList(); Thread{ val r=runCatching{contentResolver.openOutputStream(uri,"w")!!.use{PdfRenderUtils.merge(this,docs,it)}}; runOnUiThread{status.text=if(r.isSuccess)"PDF batch creat." else "Eroare: ${r.exceptionOrNull()?.message}"} }.start() } }
    private val csvSave = registerForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        if(uri!= null && pendingCsv.isNotBlank()){
            val result = runCatching { OutputStreamWriter(contentResolver.openOutputStream(uri, "w")!!, Charsets.UTF_8).use { it.write(pendingCsv) } }
            if(result.isSuccess) Toast.makeText(this, "Raport CSV salvat.", Toast.LENGTH_LONG).show()
            result.exceptionOrNull()?.let { Toast.makeText(this, "Eroare: ${it.message}", Toast.LENGTH_LONG).show() }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); setContentView(R.layout.activity_batch_actions); status=findViewById(R.id.batchStatus)
        findViewById<TextView>(R.id.batchSelect).setOnClickListener { picker.launch(arrayOf("application/pdf","application/x-pdf")) }
        findViewById<TextView>(R.id.batchMerge).setOnClickListener { if(selected.size<2){Toast.makeText(this,"Selectează minimum 2 PDF-uri.",Toast.LENGTH_SHORT).show();return@setOnClickListener}; mergeSave.launch("Batch_unit.pdf") }
        // Items without a display name get batch_1.pdf, batch_2.pdf and so on by position; the
        // worker is enqueued once, after all items are added.
        findViewById<TextView>(R.id.batchCloud).setOnClickListener { if(selected.isEmpty()) return@setOnClickListener; val q=CloudQueueStore(this); selected.forEachIndexed{i,u->q.add(u.toString(), displayName(u)?:"batch_${i+1}.pdf")}; CloudSyncWorker.enqueue(this); status.text="${selected.size} documente adăugate în Cloud Queue." }
        findViewById<TextView>(R.id.batchShare).setOnClickListener { if(selected.isEmpty()) return@setOnClickListener; val i=Intent(Intent.ACTION_SEND_MULTIPLE).apply{type="application/pdf"; putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(selected)); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)}; startActivity(Intent.createChooser(i,"Trimite PDF-uri")) }
        findViewById<TextView>(R.id.batchOcrCsv).setOnClickListener { runBatchOcrCsv() }
    }
    private fun runBatchOcrCsv(){
        if(selected.isEmpty()) { Toast.makeText(this, "Selectează PDF-uri.", Toast.LENGTH_SHORT).show(); return }
        status.text = "Batch OCR pornit..."
        // The worker keeps its own copy, since a new pick replaces the selection meanwhile.
        val selected = selected.toList()
        Thread {
            val rows = mutableListOf<List<String>>()
            selected.forEachIndexed { index, uri ->
                runOnUiThread { status.text = "OCR document ${index + 1} / ${selected.size}" }
                val name = displayName(uri) ?: "document_${index + 1}.pdf"
                // A failing document adds an error row instead of ending the loop.
                val result = runCatching { OcrTextExtractor.extract(this, uri) }
                if (result.isSuccess) {
                    val ocr = result.getOrThrow()
                    val data = SmartDataExtractor.extract(ocr.text)
                    val type = data["Tip document"].orEmpty()
                    // Multi-line values are joined with " | " so each cell stays on one line, e.g.
                    // "RO1\nRO2" becomes "RO1 | RO2".
                    val cui = data["CUI/CIF"].orEmpty().replace("\n", " | ")
                    val iban = data["IBAN"].orEmpty().replace("\n", " | ")
                    val date = data["Date"].orEmpty().replace("\n", " | ")
                    val amount = data["Sume"].orEmpty().replace("\n", " | ")
                    val summary = LocalDocumentAssistant.summarize(ocr.text, 3).replace("\n", " ")
                    // Nine columns in the header's order; the error row keeps the same width with
                    // EROARE under Tip and the message under Rezumat.
                    rows += listOf(name, ocr.pages.toString(), ocr.characters.toString(), type, cui, iban, date, amount, summary)
                } else rows += listOf(name, "", "", "EROARE", "", "", "", "", result.exceptionOrNull()?.message.orEmpty())
            }
            val csv = buildString {
                append("Fișier,Pagini,Caractere,Tip,CUI_CIF,IBAN,Date,Sume,Rezumat\n")
                rows.forEach { row -> append(row.joinToString(",") { csv(it) }).append('\n') }
            }
            // Must be set before csvSave launches, because the save callback reads it.
            pendingCsv = csv
            runOnUiThread { status.text = "Batch OCR finalizat pentru ${selected.size} documente. Alege unde salvezi raportul CSV."; csvSave.launch("PDFViewerPro_Batch_OCR.csv") }
        }.start()
    }
    /**
     * Quotes every cell and doubles inner quotes, so a"b becomes "a""b" and commas stay inside the
     * cell.
     */
    private fun csv(value: String): String = "\"${value.replace("\"", "\"\"")}\""
    /**
     * Content URIs use the provider's display name; otherwise, or when the query returns no row,
     * it falls back to the last path segment, which may be null.
     */
    private fun displayName(uri:Uri):String?{ if(uri.scheme=="content"){ contentResolver.query(uri,arrayOf(android.provider.OpenableColumns.DISPLAY_NAME),null,null,null)?.use{if(it.moveToFirst())return it.getString(0)}}; return uri.lastPathSegment }
}
