/*
 * Rebuilds a PDF by rasterizing each source page at a scaled pixel size and drawing that image
 * onto a new page with the original point size. This trades detail for a smaller file. Pages are
 * processed in order, and onProgress is called after each one. The output file is written only
 * after every page has been rendered.
 */
package ro.alrezo.pdfviewer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object PdfCompressor {
    @Throws(IOException::class)
    fun compress(context: Context, source: Uri, output: File, scaleFactor: Float, onProgress: (Int, Int) -> Unit) {
        val pfd = context.contentResolver.openFileDescriptor(source, "r") ?: throw IllegalStateException("Nu pot citi PDF-ul")
        // If the renderer cannot open the descriptor, the descriptor is closed here and the error
        // is rethrown, because the finally block below has not been entered yet.
        val renderer = runCatching { PdfRenderer(pfd) }.onFailure { pfd.close() }.getOrThrow()
        val pdfDocument = PdfDocument()
        try {
            for (index in 0 until renderer.pageCount) {
                val page = renderer.openPage(index)
                try {
                    // The floors keep small scales readable: a 612×792 page at 0.25 would render
                    // at 153×198 and is raised to 320×420.
                    val width = (page.width * scaleFactor).toInt().coerceAtLeast(320)
                    val height = (page.height * scaleFactor).toInt().coerceAtLeast(420)
                    // PdfRenderer renders only into ARGB_8888 bitmaps. The bitmap starts transparent,
                    // so it is painted white first.
                    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    val pageInfo = PdfDocument.PageInfo.Builder(page.width, page.height, index + 1).create()
                    val pdfPage = pdfDocument.startPage(pageInfo)
                    // Stretching the bitmap over the full page rectangle keeps the page size
                    // unchanged whatever the scale.
                    pdfPage.canvas.drawBitmap(bitmap, null, RectF(0f, 0f, page.width.toFloat(), page.height.toFloat()), null)
                    pdfDocument.finishPage(pdfPage)
                    bitmap.recycle()
                } finally {
                    page.close()
                }
                onProgress(index + 1, renderer.pageCount)
            }
            FileOutputStream(output).use { pdfDocument.writeTo(it) }
        } finally {
            // Each close runs in its own runCatching, so a failure in one still lets the others
            // run.
            runCatching { pdfDocument.close() }
            runCatching { renderer.close() }
            runCatching { pfd.close() }
        }
    }
}
