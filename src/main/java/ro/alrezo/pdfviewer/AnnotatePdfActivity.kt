/*
 * Lets the user open a PDF, draw markup on one page at a time and export a flattened copy. Each
 * page is rendered by PdfRenderer into a bitmap shown in PdfMarkupView. When the user leaves a
 * page or saves, the view's composite is stored in edited under the page index, and returning to
 * that page shows a copy of it instead of rendering again. Saving builds a new PdfDocument on a
 * background thread from the stored composites or fresh print renders, writes it to a cache file,
 * then asks for a destination and copies the file there. closePdf, called from open and onDestroy,
 * releases the renderer, the descriptor and all stored bitmaps.
 */
package ro.alrezo.pdfviewer

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import java.io.File
import kotlin.math.min

class AnnotatePdfActivity : SkinnedActivity() {
    private lateinit var view: PdfMarkupView
    private lateinit var pageLabel: TextView
    private var renderer: PdfRenderer? = null
    /**
     * The descriptor backs the renderer, so it stays open as long as the renderer does; closePdf
     * closes the renderer first.
     */
    private var pfd: ParcelFileDescriptor? = null
    private var source: Uri? = null
    /**
     * Zero-based index of the page on screen; the page label shows it plus one.
     */
    private var index = 0
    /**
     * Cache file of the last export. A new save deletes the previous one, and onDestroy deletes it
     * only when the screen is finishing.
     */
    private var temp: File? = null
    /**
     * Composited bitmaps per page index. This map owns them: they are recycled when replaced and
     * in closePdf. It is also the lock that the UI and the export thread hold while they use the
     * renderer's one open page or these bitmaps.
     */
    private val edited = mutableMapOf<Int, Bitmap>()

    private val picker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let { open(it) } }
    /**
     * A null uri (the user cancelled) does nothing and keeps temp. The copy runs off the UI
     * thread, and the screen closes only after a successful copy.
     */
    private val save = registerForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { uri ->
        val t = temp
        if (uri != null && t != null && t.exists()) Thread {
            val result = runCatching {
                // If openOutputStream returns null, the !! throws inside runCatching and the user
                // sees the error toast.
                contentResolver.openOutputStream(uri, "w")!!.use { out -> t.inputStream().use { it.copyTo(out) } }
            }
            runOnUiThread {
                Toast.makeText(this, if (result.isSuccess) "PDF cu adnotări salvat." else "Eroare: ${result.exceptionOrNull()?.message}", Toast.LENGTH_LONG).show()
                if (result.isSuccess) finish()
            }
        }.start()
    }

    /** Keeps the finished cache file when the screen is recreated while the save screen is open. */
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); outState.putString("temp", temp?.path) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored before anything else so that a save result delivered after recreation still
        // finds the exported file.
        temp = savedInstanceState?.getString("temp")?.let(::File)
        setContentView(R.layout.activity_annotate_pdf)
        view = findViewById(R.id.markupView)
        pageLabel = findViewById(R.id.markupPage)
        findViewById<TextView>(R.id.markupChoose).setOnClickListener { picker.launch(arrayOf("application/pdf")) }
        findViewById<TextView>(R.id.markupPen).setOnClickListener { view.mode = MarkupMode.PEN; toast("Creion") }
        findViewById<TextView>(R.id.markupHighlight).setOnClickListener { view.mode = MarkupMode.HIGHLIGHT; toast("Highlight") }
        findViewById<TextView>(R.id.markupSignature).setOnClickListener { view.mode = MarkupMode.SIGNATURE; toast("Semnătură: desenează cu degetul") }
        findViewById<TextView>(R.id.markupText).setOnClickListener { addText() }
        findViewById<TextView>(R.id.markupUndo).setOnClickListener { view.undo() }
        findViewById<TextView>(R.id.markupClear).setOnClickListener { view.clearMarkup() }
        findViewById<TextView>(R.id.markupPrev).setOnClickListener { if (index > 0) switchTo(index - 1) }
        // With no renderer the page count is 0, so the check becomes index < -1 and Next does
        // nothing.
        findViewById<TextView>(R.id.markupNext).setOnClickListener { if (index < (renderer?.pageCount ?: 0) - 1) switchTo(index + 1) }
        findViewById<TextView>(R.id.markupSave).setOnClickListener { savePdf() }
        intent.getStringExtra(EXTRA_URI)?.let { open(Uri.parse(it)) }
    }

    private fun open(uri: Uri) {
        // Composites are keyed only by page index, so the previous document's bitmaps must be
        // dropped before new pages reuse those keys.
        closePdf()
        source = uri
        try {
            pfd = contentResolver.openFileDescriptor(uri, "r")
            renderer = PdfRenderer(pfd!!)
            index = 0
            showPage()
        } catch (e: Exception) { toast("Nu pot deschide PDF-ul: ${e.message}") }
    }

    private fun commitCurrent() {
        // A null capture stores nothing. An older bitmap for the same page is recycled before it
        // is replaced, so each index holds one live bitmap.
        view.captureComposite()?.let { synchronized(edited) { edited[index]?.recycle(); edited[index] = it } }
    }

    private fun switchTo(newIndex: Int) {
        commitCurrent(); index = newIndex; showPage()
    }

    private fun showPage(): Unit = synchronized(edited) {
        val r = renderer ?: return
        pageLabel.text = "${index + 1} / ${r.pageCount}"
        // The view gets a copy so drawing on it does not alter the stored composite that the
        // export reads; the return also leaves the synchronized block.
        edited[index]?.let { view.setExistingComposite(it.copy(Bitmap.Config.ARGB_8888, false)); return }
        val page = r.openPage(index)
        try {
            // Aims for about 1600 px wide, capped at 2x and never below 1x. A 612-point page gives
            // 2.61, which is capped to 2.0 and yields 1224×1584; a 2000-point page gives 0.8,
            // which is raised to 1.0.
            val scale = min(2.0f, 1_600f / page.width).coerceAtLeast(1.0f)
            val bmp = Bitmap.createBitmap((page.width * scale).toInt(), (page.height * scale).toInt(), Bitmap.Config.ARGB_8888)
            // Rendering draws onto the bitmap as it is, so the white fill gives pages without a
            // background a white one.
            bmp.eraseColor(Color.WHITE)
            page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            view.setPageBitmap(bmp)
        } finally { page.close() }
    }

    private fun addText() {
        val input = EditText(this).apply { hint = "Text / notă"; setSingleLine(true) }
        AlertDialog.Builder(this).setTitle("Adaugă text").setView(input)
            .setNegativeButton("Anulează", null)
            .setPositiveButton("Adaugă") { _, _ -> view.addText(input.text.toString()) }
            .show()
    }

    private fun savePdf() {
        val r = renderer ?: return toast("Alege un PDF.")
        commitCurrent()
        val out = File(cacheDir, "annotated_${System.currentTimeMillis()}.pdf")
        temp?.delete(); temp = out
        Thread {
            val result = runCatching {
                val doc = PdfDocument()
                try {
                    // The lock is taken per page, which lets the UI switch pages between
                    // iterations instead of waiting for the whole export.
                    for (i in 0 until r.pageCount) synchronized(edited) {
                        val page = r.openPage(i)
                        try {
                            // Unedited pages are rendered at one pixel per point; stored
                            // composites may be up to 2x larger and are scaled into the page
                            // rectangle below.
                            val bmp = edited[i] ?: Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888).also {
                                it.eraseColor(Color.WHITE); page.render(it, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
                            }
                            val pageInfo = PdfDocument.PageInfo.Builder(page.width, page.height, i + 1).create()
                            val pdfPage = doc.startPage(pageInfo)
                            pdfPage.canvas.drawBitmap(bmp, null, RectF(0f, 0f, page.width.toFloat(), page.height.toFloat()), null)
                            doc.finishPage(pdfPage)
                            // Only the temporary render is recycled, because stored composites
                            // stay owned by edited.
                            if (edited[i] == null) bmp.recycle()
                        } finally { page.close() }
                    }
                    out.outputStream().use { doc.writeTo(it) }
                } finally { doc.close() }
            }
            runOnUiThread {
                if (result.isSuccess) {
                    // For example, a last segment "report.pdf" gives "report_signed.pdf"; take(70)
                    // caps the base name length.
                    val base = (source?.lastPathSegment ?: "document").substringBeforeLast('.').take(70)
                    save.launch("${base}_signed.pdf")
                } else toast("Eroare la salvare: ${result.exceptionOrNull()?.message}")
            }
        }.start()
    }

    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()
    private fun closePdf() = synchronized(edited) {
        runCatching { renderer?.close() }; renderer = null
        runCatching { pfd?.close() }; pfd = null
        edited.values.forEach { runCatching { it.recycle() } }; edited.clear()
    }
    /**
     * temp survives recreation so that the pending save result can still copy it.
     */
    override fun onDestroy() { closePdf(); if (isFinishing) temp?.delete(); super.onDestroy() }

    companion object { const val EXTRA_URI = "uri" }
}
