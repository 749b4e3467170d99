package ro.alrezo.pdfviewer

import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Bundle
import android.util.Xml
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.io.InputStream
import java.util.zip.ZipInputStream

/** Word (.docx) → PDF: the paragraphs' text laid out on A4 pages. */
class WordToPdfActivity : SkinnedActivity() {
    private lateinit var status: TextView
    private var temp: File? = null
    private var baseName = "Document"

    private val picker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let { convert(it) } }
    private val save = registerForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { destination ->
        val produced = temp
        if (destination == null || produced == null) return@registerForActivityResult
        runCatching { contentResolver.openOutputStream(destination, "wt")?.use { out -> produced.inputStream().use { it.copyTo(out) } } ?: error("Destinație indisponibilă") }
            .onSuccess { status.text = "PDF salvat." }
            .onFailure { status.text = "Eroare: ${it.message}" }
    }

    /** Keeps the finished cache file when the screen is recreated while the save screen is open. */
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); outState.putString("temp", temp?.path) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        temp = savedInstanceState?.getString("temp")?.let(::File)
        setContentView(R.layout.activity_word_to_pdf)
        status = findViewById(R.id.wordStatus)
        findViewById<TextView>(R.id.wordChoose).setOnClickListener {
            picker.launch(arrayOf("application/vnd.openxmlformats-officedocument.wordprocessingml.document"))
        }
    }

    private fun convert(uri: Uri) {
        status.text = "Convertesc documentul…"
        baseName = (uri.lastPathSegment ?: "Document").substringAfterLast('/').substringBeforeLast('.')
        Thread {
            val result = runCatching {
                val paragraphs = contentResolver.openInputStream(uri)?.use { readParagraphs(it) } ?: error("Nu pot citi fișierul")
                File(cacheDir, "word_${System.currentTimeMillis()}.pdf").also { layout(paragraphs, it) }
            }
            runOnUiThread {
                result.onSuccess { temp?.delete(); temp = it; status.text = "Conversie gata. Alege unde salvezi PDF-ul."; save.launch("$baseName.pdf") }
                    .onFailure { status.text = "Eroare: ${it.message}" }
            }
        }.start()
    }

    /** Reads word/document.xml: one string per paragraph, tabs and line breaks kept. */
    private fun readParagraphs(input: InputStream): List<String> {
        val zip = ZipInputStream(input)
        while (true) {
            val entry = zip.nextEntry ?: error("Fișierul nu este un document Word (.docx)")
            if (entry.name != "word/document.xml") continue
            val parser = Xml.newPullParser()
            parser.setInput(zip, "UTF-8")
            val paragraphs = mutableListOf<String>()
            val current = StringBuilder()
            var inText = false
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                when (parser.eventType) {
                    // The platform parser resolves namespaces, so names come without the "w:" prefix.
                    XmlPullParser.START_TAG -> when (parser.name) {
                        "t" -> inText = true
                        "tab" -> current.append('\t')
                        "br", "cr" -> current.append('\n')
                    }
                    XmlPullParser.TEXT -> if (inText) current.append(parser.text)
                    XmlPullParser.END_TAG -> when (parser.name) {
                        "t" -> inText = false
                        "p" -> { paragraphs += current.toString(); current.clear() }
                    }
                }
            }
            return paragraphs
        }
    }

    /** A4 in points, 50 pt margins, 12 pt text; long lines wrap at word boundaries. */
    private fun layout(paragraphs: List<String>, output: File) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 12f }
        val width = 595; val height = 842; val margin = 50f; val lineHeight = 17f
        val lines = paragraphs.flatMap { paragraph ->
            paragraph.replace("\t", "    ").split('\n').flatMap { wrap(it, paint, width - 2 * margin) }
        }
        val document = PdfDocument()
        try {
            var page: PdfDocument.Page? = null
            var y = 0f
            lines.ifEmpty { listOf("") }.forEach { line ->
                if (page == null || y + lineHeight > height - margin) {
                    page?.let { document.finishPage(it) }
                    page = document.startPage(PdfDocument.PageInfo.Builder(width, height, document.pages.size + 1).create())
                    y = margin
                }
                y += lineHeight
                if (line.isNotBlank()) page!!.canvas.drawText(line, margin, y, paint)
            }
            page?.let { document.finishPage(it) }
            output.outputStream().use { document.writeTo(it) }
        } finally { document.close() }
    }

    private fun wrap(text: String, paint: Paint, maxWidth: Float): List<String> {
        if (paint.measureText(text) <= maxWidth) return listOf(text)
        val lines = mutableListOf<String>()
        var line = ""
        text.split(' ').forEach { word ->
            val candidate = if (line.isEmpty()) word else "$line $word"
            if (paint.measureText(candidate) <= maxWidth || line.isEmpty()) line = candidate else { lines += line; line = word }
        }
        lines += line
        return lines
    }

    override fun onDestroy() {
        if (isFinishing) temp?.delete()
        super.onDestroy()
    }
}
