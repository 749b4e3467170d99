/*
 * Shows the text pulled from a PDF as one resizable, searchable text view. A document URI comes
 * either from the EXTRA_URI intent extra or from the system document picker, and either path sets
 * source and calls loadText. loadText runs OcrTextExtractor.extract on a background thread and
 * posts progress and results back to the UI thread. Results for a URI that is no longer source are
 * ignored. The resulting plainText feeds the copy and highlight actions, and the text size is
 * clamped to 14–30 sp and kept in preferences.
 */
package ro.alrezo.pdfviewer

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.style.BackgroundColorSpan
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts

class ReflowReadActivity : SkinnedActivity() {
    companion object { const val EXTRA_URI = "uri" }

    private lateinit var status: TextView
    private lateinit var content: TextView
    private lateinit var search: EditText
    private var source: Uri? = null
    private var plainText: String = ""
    private var textSizeSp = 18f
    private val prefs by lazy { getSharedPreferences("reflow_prefs", MODE_PRIVATE) }

    private val picker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // runCatching stops a provider that refuses a persistable grant from crashing the
            // callback, and the URI is still loaded.
            runCatching { contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
            source = uri
            loadText()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reflow_read)
        status = findViewById(R.id.reflowStatus)
        content = findViewById(R.id.reflowText)
        search = findViewById(R.id.reflowSearch)
        // A stored size outside the range is pulled back, so 40 becomes 30.
        textSizeSp = prefs.getFloat("text_size", 18f).coerceIn(14f, 30f)
        content.textSize = textSizeSp
        intent.getStringExtra(EXTRA_URI)?.takeIf { it.isNotBlank() }?.let {
            source = Uri.parse(it)
            loadText()
        }

        findViewById<TextView>(R.id.reflowSelect).setOnClickListener {
            picker.launch(arrayOf("application/pdf", "application/x-pdf"))
        }
        findViewById<TextView>(R.id.reflowSmaller).setOnClickListener { setSize(textSizeSp - 1f) }
        findViewById<TextView>(R.id.reflowLarger).setOnClickListener { setSize(textSizeSp + 1f) }
        findViewById<TextView>(R.id.reflowFind).setOnClickListener { highlightSearch() }
        findViewById<TextView>(R.id.reflowCopy).setOnClickListener {
            // Nothing is copied before text has loaded or when extraction found none.
            if (plainText.isBlank()) return@setOnClickListener
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("PDF text", plainText))
            Toast.makeText(this, "Text copiat.", Toast.LENGTH_SHORT).show()
        }
        findViewById<TextView>(R.id.reflowTts).setOnClickListener {
            val uri = source ?: return@setOnClickListener
            // The URI goes over as a string with the read-grant flag so the reader activity can
            // open it too.
            startActivity(Intent(this, ReadPdfActivity::class.java).putExtra(ReadPdfActivity.EXTRA_URI, uri.toString()).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        }
    }

    private fun setSize(value: Float) {
        // At 14 sp, Smaller asks for 13, which is clamped back to 14, so repeated presses stay at
        // the limit.
        textSizeSp = value.coerceIn(14f, 30f)
        content.textSize = textSizeSp
        prefs.edit().putFloat("text_size", textSizeSp).apply()
        status.text = "Text ${textSizeSp.toInt()}sp"
    }

    private fun loadText() {
        val uri = source ?: return
        status.text = "Pregătesc modul Reflow..."
        content.text = ""
        Thread {
            // Progress is shown only while this URI is still the current source, so an older run
            // cannot overwrite a newer one's status.
            val result = runCatching { OcrTextExtractor.extract(this, uri) { page, total -> runOnUiThread { if (uri == source) status.text = "OCR pagina $page / $total" } } }
            runOnUiThread {
                // A PDF picked meanwhile has its own run, so this document's text is dropped.
                if (uri != source) return@runOnUiThread
                if (result.isSuccess) {
                    val output = result.getOrThrow()
                    plainText = output.text
                        .replace(Regex("(?m)^\\[Pagina (\\d+)]$"), "\n\n────────  PAGINA $1  ────────\n")
                        .replace(Regex("[ \\t]+"), " ")
                    content.text = plainText
                    status.text = if (plainText.isBlank()) "Nu am găsit text lizibil." else "Mod Reflow pregătit. ${output.pages} pagini."
                } else status.text = "Eroare OCR: ${result.exceptionOrNull()?.message}"
            }
        }.start()
    }

    private fun highlightSearch() {
        if (plainText.isBlank()) return
        val query = search.text.toString().trim()
        // An empty query restores the text without highlights.
        if (query.isBlank()) { content.text = plainText; return }
        val spannable = SpannableString(plainText)
        val haystack = plainText.lowercase(); val needle = query.lowercase()
        var index = 0; var count = 0
        // At most 200 matches are highlighted
        while (count < 200 && haystack.indexOf(needle, index).also { index = it } >= 0) {
            spannable.setSpan(BackgroundColorSpan(Color.YELLOW), index, index + needle.length, 0)
            // Skipping past each match keeps matches from overlapping, so "aa" in "aaaa" counts 2.
            index += needle.length; count++
        }
        content.text = spannable
        status.text = "$count rezultate pentru „$query”."
    }
}
