/*
 * Lets the user pick or receive a PDF, runs OCR on it in a background thread and caches the text
 * for LocalDocumentAssistant's short, detailed and page-structured summaries, insights and sourced
 * answers. Every analysis button goes through ensureText, which either serves the cached text or
 * starts OCR and calls back on the UI thread. Picking another document clears the cache and the
 * jump target, so an OCR result still arriving for the old URI is dropped. The first source page
 * of an answer enables a button that reopens MainActivity at that page.
 */
package ro.alrezo.pdfviewer

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts

class DocumentAssistantActivity : SkinnedActivity() {
    private lateinit var status: TextView
    private lateinit var output: TextView
    private lateinit var question: EditText
    private lateinit var jumpButton: TextView

    /**
     * Set by the picker or by the EXTRA_URI extra; ensureText compares it with the URI it captured
     * to notice a document change during OCR.
     */
    private var source: Uri? = null
    /**
     * OCR text of source; while blank, the next analysis tap runs OCR again.
     */
    private var extractedText: String = ""
    /**
     * One-based page of the first source of the last answer; while null, the jump button does
     * nothing.
     */
    private var lastSourcePage: Int? = null

    private val picker = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        if (uri != null) {
            // Persisting read access lets the URI be reopened later; if the grant fails, the error
            // is ignored and the URI is still used.
            runCatching {
                contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }
            source = uri
            // Clearing the cache makes the next analysis OCR the new document, and ensureText
            // discards any result still coming for the old URI.
            extractedText = ""
            lastSourcePage = null
            jumpButton.isEnabled = false
            jumpButton.alpha = 0.4f
            status.text = "PDF selectat. Alege un tip de analiză sau scrie o întrebare."
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_document_assistant)

        status = findViewById(R.id.assistantStatus)
        output = findViewById(R.id.assistantOutput)
        question = findViewById(R.id.assistantQuestion)
        jumpButton = findViewById(R.id.assistantJump)
        jumpButton.isEnabled = false
        jumpButton.alpha = 0.4f

        // A blank extra is ignored, leaving source null until a file is picked.
        intent.getStringExtra(EXTRA_URI)?.takeIf { it.isNotBlank() }?.let {
            source = Uri.parse(it)
            status.text = "PDF primit din Viewer."
        }

        findViewById<TextView>(R.id.assistantSelect).setOnClickListener {
            picker.launch(arrayOf("application/pdf", "application/x-pdf"))
        }

        // The short and detailed summaries differ only in the count passed to summarize: 5 here,
        // 12 below.
        findViewById<TextView>(R.id.assistantSummaryShort).setOnClickListener {
            ensureText { text ->
                output.text = LocalDocumentAssistant.summarize(text, 5)
                status.text = "Rezumat scurt finalizat local."
                // Summaries and insights carry no source page, so the jump target left by an
                // earlier answer is reset.
                clearJump()
            }
        }

        findViewById<TextView>(R.id.assistantSummaryDetailed).setOnClickListener {
            ensureText { text ->
                output.text = LocalDocumentAssistant.summarize(text, 12)
                status.text = "Rezumat detaliat finalizat local."
                clearJump()
            }
        }

        findViewById<TextView>(R.id.assistantStructured).setOnClickListener {
            ensureText { text ->
                output.text = LocalDocumentAssistant.structuredSummary(text)
                status.text = "Rezumat structurat pe pagini finalizat."
                clearJump()
            }
        }

        findViewById<TextView>(R.id.assistantInsights).setOnClickListener {
            ensureText { text ->
                output.text = LocalDocumentAssistant.insights(text)
                status.text = "Date, sume și termene detectate orientativ."
                clearJump()
            }
        }

        findViewById<TextView>(R.id.assistantAsk).setOnClickListener {
            val prompt = question.text.toString().trim()
            // Checked before ensureText, so an empty question never starts OCR.
            if (prompt.isBlank()) {
                Toast.makeText(this, "Scrie întrebarea.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            ensureText { text ->
                val answer = LocalDocumentAssistant.answerWithSources(text, prompt)
                output.text = answer.text
                // Only the first page becomes the jump target while the status lists them all,
                // e.g. pages [3, 7] jump to 3.
                lastSourcePage = answer.pages.firstOrNull()
                if (lastSourcePage != null) {
                    jumpButton.isEnabled = true
                    jumpButton.alpha = 1f
                    jumpButton.text = "Du-mă la pagina $lastSourcePage"
                    status.text = "Răspuns găsit în ${answer.pages.joinToString(prefix = "pagina/paginile ")}."
                } else {
                    clearJump()
                    status.text = "Nu am identificat o sursă suficient de apropiată."
                }
            }
        }

        jumpButton.setOnClickListener {
            // Without both a source and a page the tap does nothing.
            val uri = source ?: return@setOnClickListener
            val page = lastSourcePage ?: return@setOnClickListener
            val open = Intent(this, MainActivity::class.java).apply {
                action = Intent.ACTION_VIEW
                data = uri
                // The extra is sent as page minus one, so answer page 3 is passed as 2.
                putExtra(MainActivity.EXTRA_OPEN_PAGE, page - 1)
                // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task instead of
                // stacking a new one, and the read flag hands it the URI permission.
                addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
            }
            startActivity(open)
        }

        findViewById<TextView>(R.id.assistantCopy).setOnClickListener {
            val text = output.text.toString()
            // Blank output is not copied, so the clipboard keeps its previous content.
            if (text.isNotBlank()) {
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("PDF Viewer Pro", text))
                Toast.makeText(this, "Text copiat.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Returns the jump button to its disabled state with the generic label.
     */
    private fun clearJump() {
        lastSourcePage = null
        jumpButton.isEnabled = false
        jumpButton.alpha = 0.4f
        jumpButton.text = "Du-mă la pagina sursă"
    }

    /**
     * Runs after on the UI thread, immediately when text is cached, otherwise once OCR finishes. A
     * blank OCR result or a failure leaves nothing cached, so the next tap runs OCR again; after
     * is not called in either case, nor when another PDF was picked while OCR ran.
     */
    private fun ensureText(after: (String) -> Unit) {
        if (extractedText.isNotBlank()) {
            after(extractedText)
            return
        }
        // Captured so the worker and the staleness check use this exact URI even if source changes
        // meanwhile.
        val uri = source
        if (uri == null) {
            Toast.makeText(this, "Selectează mai întâi un PDF.", Toast.LENGTH_LONG).show()
            return
        }
        status.text = "OCR în curs..."
        Thread {
            val result = runCatching {
                // Progress arrives on the worker thread; each update is posted to the UI and
                // ignored once another document is selected.
                OcrTextExtractor.extract(this, uri) { done, total ->
                    runOnUiThread { if (uri == source) status.text = "OCR pagina $done / $total" }
                }
            }
            runOnUiThread {
                // A document picked meanwhile makes this result stale, so it is neither cached nor shown.
                if (uri != source) return@runOnUiThread
                result.onSuccess {
                    extractedText = it.text
                    if (extractedText.isBlank()) {
                        status.text = "Nu am găsit text lizibil."
                    } else {
                        after(extractedText)
                    }
                }.onFailure {
                    // A failure with no message shows the word null here.
                    status.text = "Eroare OCR: ${it.message}"
                }
            }
        }.start()
    }

    companion object {
        /**
         * Intent extra key holding the PDF URI as a string, read in onCreate.
         */
        const val EXTRA_URI = "uri"
    }
}
