/*
 * Extracts text from every PDF page by rendering the page to a bitmap and running ML Kit's Latin
 * recognizer on it, waiting for each result in turn. Page texts that are not blank are joined
 * under page headers, and progress is reported after every page. The recognizer, renderer and
 * descriptor are closed on success and on failure. Because the await blocks, callers must stay off
 * the main thread.
 */
package ro.alrezo.pdfviewer

import android.content.Context
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

object OcrTextExtractor {
    /**
     * characters is the joined text's length, headers and separators included, and pages also
     * counts blank pages.
     */
    data class Result(val text: String, val pages: Int, val characters: Int)

    fun extract(context: Context, uri: Uri, onProgress: (done: Int, total: Int) -> Unit = { _, _ -> }): Result {
        val pfd = context.contentResolver.openFileDescriptor(uri, "r") ?: throw IllegalStateException("Nu pot deschide PDF-ul")
        // The descriptor is closed here because a renderer that fails to open never reaches the
        // finally below.
        val renderer = runCatching { PdfRenderer(pfd) }.onFailure { pfd.close() }.getOrThrow()
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        val text = StringBuilder()
        try {
            repeat(renderer.pageCount) { index ->
                val page = renderer.openPage(index)
                val bitmap = try { PdfRenderUtils.renderPage(page, maxWidth = 1700) } finally { page.close() }
                try {
                    val pageText = Tasks.await(recognizer.process(InputImage.fromBitmap(bitmap, 0))).text.trim()
                    if (pageText.isNotBlank()) {
                        // The separator goes only between entries, so text on pages 1 and 3 gives
                        // "[Pagina 1]\n…\n\n[Pagina 3]\n…".
                        if (text.isNotEmpty()) text.append("\n\n")
                        text.append("[Pagina ${index + 1}]\n").append(pageText)
                    }
                } finally { bitmap.recycle() }
                onProgress(index + 1, renderer.pageCount)
            }
            return Result(text.toString(), renderer.pageCount, text.length)
        } finally {
            // Close failures are ignored so they never mask the result or the original error
            runCatching { recognizer.close() }; runCatching { renderer.close() }; runCatching { pfd.close() }
        }
    }
}
