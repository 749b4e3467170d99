package ro.alrezo.pdfviewer

import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import java.io.File

/** Draws a diagonal, semi-transparent text across every page of the document it receives. */
class WatermarkPdfActivity : SkinnedActivity() {
    private lateinit var status: TextView
    private var source: Uri? = null
    private var temp: File? = null

    private val save = registerForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { destination ->
        val produced = temp
        if (destination == null || produced == null) return@registerForActivityResult
        runCatching { contentResolver.openOutputStream(destination, "wt")?.use { out -> produced.inputStream().use { it.copyTo(out) } } ?: error("Destinație indisponibilă") }
            .onSuccess { status.text = "PDF cu filigran salvat." }
            .onFailure { status.text = "Eroare: ${it.message}" }
    }

    /** Keeps the finished cache file when the screen is recreated while the save screen is open. */
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); outState.putString("temp", temp?.path) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        temp = savedInstanceState?.getString("temp")?.let(::File)
        setContentView(R.layout.activity_watermark_pdf)
        status = findViewById(R.id.watermarkStatus)
        source = intent.getStringExtra(EXTRA_URI)?.takeIf { it.isNotBlank() }?.let(Uri::parse)
        status.text = if (source != null) "PDF primit din Editor." else "Niciun PDF selectat."
        findViewById<TextView>(R.id.watermarkApply).setOnClickListener {
            val text = findViewById<EditText>(R.id.watermarkText).text.toString().trim()
            val uri = source
            if (text.isBlank()) Toast.makeText(this, "Scrie textul filigranului.", Toast.LENGTH_SHORT).show()
            else if (uri == null) Toast.makeText(this, "Selectează întâi un PDF.", Toast.LENGTH_SHORT).show()
            else apply(uri, text)
        }
    }

    private fun apply(uri: Uri, text: String) {
        status.text = "Aplic filigranul…"
        Thread {
            val result = runCatching {
                val output = File(cacheDir, "watermark_${System.currentTimeMillis()}.pdf")
                val pfd = contentResolver.openFileDescriptor(uri, "r") ?: error("Nu pot citi PDF-ul")
                val renderer = PdfRenderer(pfd)
                val document = PdfDocument()
                try {
                    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(200, 30, 30); alpha = 90; textAlign = Paint.Align.CENTER }
                    for (index in 0 until renderer.pageCount) {
                        val page = renderer.openPage(index)
                        val bitmap = try { PdfRenderUtils.renderPage(page) } finally { page.close() }
                        val width = page.width.toFloat(); val height = page.height.toFloat()
                        val out = document.startPage(PdfDocument.PageInfo.Builder(page.width, page.height, index + 1).create())
                        out.canvas.drawBitmap(bitmap, null, RectF(0f, 0f, width, height), null)
                        paint.textSize = width / 9f
                        out.canvas.save()
                        out.canvas.rotate(-45f, width / 2f, height / 2f)
                        out.canvas.drawText(text, width / 2f, height / 2f, paint)
                        out.canvas.restore()
                        document.finishPage(out)
                        bitmap.recycle()
                    }
                    output.outputStream().use { document.writeTo(it) }
                } finally {
                    runCatching { document.close() }; runCatching { renderer.close() }; runCatching { pfd.close() }
                }
                output
            }
            runOnUiThread {
                result.onSuccess { temp?.delete(); temp = it; status.text = "Filigran aplicat. Alege unde salvezi."; save.launch("${(uri.lastPathSegment ?: "document").substringAfterLast('/').substringBeforeLast('.')}_filigran.pdf") }
                    .onFailure { status.text = "Eroare: ${it.message}" }
            }
        }.start()
    }

    override fun onDestroy() {
        if (isFinishing) temp?.delete()
        super.onDestroy()
    }

    companion object { const val EXTRA_URI = "uri" }
}
