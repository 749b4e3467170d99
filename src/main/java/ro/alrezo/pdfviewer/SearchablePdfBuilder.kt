/*
 * Builds a searchable copy of a PDF. Each page is rendered to a bitmap, ML Kit Latin text
 * recognition reads it, and the new page holds the image plus nearly invisible text drawn where
 * each recognized line sits. Pages go strictly in order: render, recognize, draw, finish the page,
 * then report progress. The output file is written only after the last page. Tasks.await blocks,
 * so build must not be called on the main thread.
 */
package ro.alrezo.pdfviewer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.io.FileOutputStream

object SearchablePdfBuilder {

    data class Result(
        val pages: Int,
        val recognizedChars: Int
    )

    fun build(
        context: Context,
        source: Uri,
        output: File,
        onProgress: (Int, Int) -> Unit
    ): Result {
        val descriptor = context.contentResolver.openFileDescriptor(source, "r")
            ?: throw IllegalStateException("Nu pot citi PDF-ul")

        /**
         * The descriptor is closed here because the try/finally that would close it has not
         * started yet.
         */
        val renderer = runCatching { PdfRenderer(descriptor) }.onFailure { descriptor.close() }.getOrThrow()
        val out = PdfDocument()
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        try {
            var chars = 0
            repeat(renderer.pageCount) { index ->
                val page = renderer.openPage(index)
                try {
                    // Upscales for OCR but never shrinks. A 612-wide page gives min(2.3, 2.78) =
                    // 2.3, so the bitmap is 1407 px wide. A 2000-wide page gives 0.85, which is
                    // raised to 1.
                    val scale = minOf(2.3f, 1700f / page.width).coerceAtLeast(1f)
                    val bitmap = Bitmap.createBitmap(
                        (page.width * scale).toInt().coerceAtLeast(1),
                        (page.height * scale).toInt().coerceAtLeast(1),
                        Bitmap.Config.ARGB_8888
                    )
                    // Leaves areas the page does not paint white rather than transparent, in both
                    // the OCR input and the output image.
                    bitmap.eraseColor(Color.WHITE)
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)

                    val image = InputImage.fromBitmap(bitmap, 0)
                    val text = Tasks.await(recognizer.process(image))
                    chars += text.text.length

                    // The output page keeps the source page size in points, and the larger bitmap
                    // is scaled down into it.
                    val info = PdfDocument.PageInfo.Builder(page.width, page.height, index + 1).create()
                    val docPage = out.startPage(info)
                    docPage.canvas.drawBitmap(bitmap, null, RectF(0f, 0f, page.width.toFloat(), page.height.toFloat()), null)

                    // These factors map OCR pixel coordinates back to page units: about 1/2.3 at
                    // scale 2.3, and not exact because the bitmap size was truncated to an
                    // integer.
                    val xFactor = page.width.toFloat() / bitmap.width
                    val yFactor = page.height.toFloat() / bitmap.height
                    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = Color.BLACK
                        alpha = 1 // text invizibil, dar căutabil în PDF-ul rezultat.
                    }
                    for (block in text.textBlocks) {
                        for (line in block.lines) {
                            val box = line.boundingBox ?: continue
                            val value = line.text.trim()
                            if (value.isBlank()) continue
                            // A 46 px box at scale 2.3 is 20 units tall, so the text size is about
                            // 16.4. The result is clamped to 5–36.
                            paint.textSize = (box.height() * yFactor * 0.82f).coerceIn(5f, 36f)
                            // The text starts at the box's left edge and sits on its bottom edge
                            // as the baseline.
                            docPage.canvas.drawText(
                                value,
                                box.left * xFactor,
                                box.bottom * yFactor,
                                paint
                            )
                        }
                    }
                    out.finishPage(docPage)
                    // The bitmap is no longer needed once it has been drawn onto the finished
                    // page.
                    bitmap.recycle()
                } finally {
                    page.close()
                }
                // Reports a 1-based count of pages done, called after the page has been closed.
                onProgress(index + 1, renderer.pageCount)
            }
            FileOutputStream(output).use { stream -> out.writeTo(stream) }
            // The character count covers all recognized text, including lines skipped above as
            // blank.
            return Result(renderer.pageCount, chars)
        } finally {
            // Erorile la închidere sunt ignorate, ca să nu ascundă rezultatul sau excepția inițială.
            runCatching { recognizer.close() }
            runCatching { out.close() }
            runCatching { renderer.close() }
            runCatching { descriptor.close() }
        }
    }
}
