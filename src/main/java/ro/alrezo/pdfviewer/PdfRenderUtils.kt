/*
 * Renders PDF pages to bitmaps with PdfRenderer and builds new PDFs from those images with
 * PdfDocument. pageCount opens a source only to count its pages. writePages copies chosen pages of
 * one file in list order, and merge joins every page of several files. In both writers each page
 * goes through renderPage, is drawn as one image onto an output page of the same pixel size, and
 * its bitmap is recycled, so output pages hold images rather than text.
 */
package ro.alrezo.pdfviewer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.IOException
import java.io.OutputStream
import kotlin.math.min

object PdfRenderUtils {
    @Throws(IOException::class)
    fun pageCount(context: Context, uri: Uri): Int {
        // Nullable holders let the finally block close whatever was opened even if the PdfRenderer
        // constructor throws.
        var pfd: ParcelFileDescriptor? = null
        var renderer: PdfRenderer? = null
        try {
            // A null descriptor yields 0 pages instead of an exception.
            val descriptor = context.contentResolver.openFileDescriptor(uri, "r") ?: return 0
            pfd = descriptor
            val opened = PdfRenderer(descriptor)
            renderer = opened
            return opened.pageCount
        } finally {
            // Failures while closing are ignored
            runCatching { renderer?.close() }
            runCatching { pfd?.close() }
        }
    }

    fun renderPage(page: PdfRenderer.Page, maxWidth: Int = 1800): Bitmap {
        // Scale is maxWidth / page width, capped at 2.2 and never below 1; a 612x792 page gives
        // 2.2 and a 1346x1742 bitmap, while a page 2000 wide keeps scale 1 and so exceeds
        // maxWidth.
        val scale = min(2.2f, maxWidth.toFloat() / page.width).coerceAtLeast(1f)
        // Sizes are floored at 1 so a degenerate page still gets a valid bitmap.
        val bitmap = Bitmap.createBitmap((page.width * scale).toInt().coerceAtLeast(1), (page.height * scale).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        // Parts of the page that the renderer leaves unpainted come out white instead of
        // transparent.
        bitmap.eraseColor(Color.WHITE)
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
        return bitmap
    }

    @Throws(IOException::class)
    fun writePages(context: Context, source: Uri, indexes: List<Int>, output: OutputStream) {
        context.contentResolver.openFileDescriptor(source, "r")?.use { pfd ->
            PdfRenderer(pfd).use { renderer ->
                val ordered = indexes.filter { it in 0 until renderer.pageCount }
                PdfDocument().use { doc ->
                    ordered.forEachIndexed { outputPage, pageIndex ->
                        renderer.openPage(pageIndex).use { page ->
                            val bitmap = renderPage(page)
                            // PdfDocument page numbers are 1-based, hence outputPage + 1.
                            val info = PdfDocument.PageInfo.Builder(bitmap.width, bitmap.height, outputPage + 1).create()
                            val pdfPage = doc.startPage(info)
                            pdfPage.canvas.drawBitmap(bitmap, 0f, 0f, null)
                            doc.finishPage(pdfPage)
                            // The bitmap is only needed until finishPage, so its memory is freed
                            // before the next page is rendered.
                            bitmap.recycle()
                        }
                    }
                    // Writing happens only after every page is finished; if any page fails,
                    // nothing reaches output.
                    doc.writeTo(output)
                }
            }
        } ?: error("Nu pot deschide PDF-ul sursă.")
    }

    @Throws(IOException::class)
    fun merge(context: Context, sources: List<Uri>, output: OutputStream) {
        PdfDocument().use { doc ->
            var outputPage = 1
            // If any source cannot be opened, the error ends the merge before writeTo, so output
            // gets nothing.
            sources.forEach { uri ->
                context.contentResolver.openFileDescriptor(uri, "r")?.use { pfd ->
                    PdfRenderer(pfd).use { renderer ->
                        for (i in 0 until renderer.pageCount) {
                            renderer.openPage(i).use { page ->
                                val bitmap = renderPage(page)
                                val info = PdfDocument.PageInfo.Builder(bitmap.width, bitmap.height, outputPage++).create()
                                val pdfPage = doc.startPage(info)
                                pdfPage.canvas.drawBitmap(bitmap, 0f, 0f, null)
                                doc.finishPage(pdfPage)
                                bitmap.recycle()
                            }
                        }
                    }
                } ?: error("Nu pot deschide unul dintre PDF-uri.")
            }
            doc.writeTo(output)
        }
    }
}

/**
 * Closes the document whether the block returns or throws, and passes on the block's result.
 */
private inline fun <R> PdfDocument.use(block: (PdfDocument) -> R): R {
    try {
        return block(this)
    } finally {
        close()
    }
}
