package ro.alrezo.pdfviewer

import android.net.Uri
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.widget.TextView
import java.util.Locale

/** Reads a document's OCR text aloud in Romanian. */
class ReadPdfActivity : SkinnedActivity(), TextToSpeech.OnInitListener {
    private lateinit var status: TextView
    private var tts: TextToSpeech? = null
    private var ready = false
    private var extracting = false
    private var text: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_read_pdf)
        status = findViewById(R.id.readStatus)
        tts = TextToSpeech(this, this)
        findViewById<TextView>(R.id.readPlay).setOnClickListener { speak() }
        findViewById<TextView>(R.id.readStop).setOnClickListener { tts?.stop(); status.text = "Citire oprită." }
        val uri = intent.getStringExtra(EXTRA_URI)?.takeIf { it.isNotBlank() }?.let(Uri::parse)
        if (uri == null) { status.text = "Niciun PDF primit."; return }
        status.text = "Extrag textul…"
        extracting = true
        Thread {
            val result = runCatching { OcrTextExtractor.extract(this, uri).text.replace(Regex("(?m)^\\[Pagina \\d+]$"), "").trim() }
            runOnUiThread {
                extracting = false
                result.onSuccess { text = it; status.text = if (it.isBlank()) "Nu am găsit text lizibil." else "Text pregătit (${it.length} caractere). Apasă Redă." }
                    .onFailure { status.text = "Eroare OCR: ${it.message}" }
            }
        }.start()
    }

    override fun onInit(result: Int) {
        if (result != TextToSpeech.SUCCESS) { status.text = "Sinteza vocală nu este disponibilă."; return }
        val language = tts?.setLanguage(Locale("ro", "RO")) ?: TextToSpeech.LANG_NOT_SUPPORTED
        ready = language != TextToSpeech.LANG_MISSING_DATA && language != TextToSpeech.LANG_NOT_SUPPORTED
        if (!ready) status.text = "Vocea românească nu este instalată."
    }

    /** Speaks the text in pieces no longer than the engine accepts, breaking at whitespace where possible. */
    private fun speak() {
        val engine = tts
        if (text.isBlank()) { status.text = if (extracting) "Textul nu este încă pregătit." else "Nu am găsit text lizibil."; return }
        if (engine == null || !ready) { status.text = "Sinteza vocală nu este pregătită."; return }
        val max = TextToSpeech.getMaxSpeechInputLength().coerceAtLeast(100)
        var rest = text
        var index = 0
        while (rest.isNotEmpty()) {
            val cut = if (rest.length <= max) rest.length else rest.lastIndexOf(' ', max).takeIf { it > 0 } ?: max
            engine.speak(rest.substring(0, cut), if (index == 0) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD, null, "read_pdf_$index")
            rest = rest.substring(cut).trimStart()
            index++
        }
        status.text = "Citesc documentul…"
    }

    override fun onDestroy() {
        tts?.stop(); tts?.shutdown(); tts = null
        super.onDestroy()
    }

    companion object { const val EXTRA_URI = "read_pdf_uri" }
}
