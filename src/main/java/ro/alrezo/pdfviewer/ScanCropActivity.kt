/*
 * Lets the user set a crop and a quarter-turn rotation for each image page received as a URI, then
 * renders all pages into one PDF in the cache directory and returns its path and page count as the
 * activity result. Per-page settings live in `states`, index-aligned with `pageUris` and addressed
 * by `pageIndex`. The crop view holds only the shown page, so its crop is copied back through
 * saveCurrentCrop before any page change, rotation or generation. loadPage decodes a smaller
 * preview, while generatePdf decodes each page again at a larger size on a background thread,
 * rotating before cropping so the stored crop refers to the rotated image.
 */
package ro.alrezo.pdfviewer

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import java.io.File
import java.io.FileOutputStream

class ScanCropActivity : SkinnedActivity() {

    /**
     * The crop is a fraction (0..1) of the rotated image's width and height, with a default 4%
     * inset on each side; rotation holds clockwise degrees in steps of 90.
     */
    private data class PageState(
        var crop: RectF = RectF(0.04f, 0.04f, 0.96f, 0.96f),
        var rotation: Int = 0
    )

    private val pageUris = mutableListOf<Uri>()
    private val states = mutableListOf<PageState>()
    private var pageIndex = 0
    private var previewBitmap: Bitmap? = null
    /**
     * Set while the background thread builds the PDF; Cancel and Done ignore clicks while it is
     * true.
     */
    private var generating = false

    private lateinit var cropImage: CropImageView
    private lateinit var pageLabel: TextView
    private lateinit var prevButton: Button
    private lateinit var nextButton: Button
    private lateinit var progressPanel: View
    private lateinit var progressText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_crop)

        val uriStrings = intent.getStringArrayListExtra(EXTRA_PAGE_URIS).orEmpty()
        // Entries whose parsing throws are dropped, so the page count can be smaller than the
        // received list.
        pageUris += uriStrings.mapNotNull { runCatching { Uri.parse(it) }.getOrNull() }
        if (pageUris.isEmpty()) {
            Toast.makeText(this, "Nu am primit pagini pentru ajustare.", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        // One state per URI keeps both lists index-aligned for the rest of the activity.
        repeat(pageUris.size) { states += PageState() }

        cropImage = findViewById(R.id.cropImage)
        pageLabel = findViewById(R.id.cropPageLabel)
        prevButton = findViewById(R.id.cropPrev)
        nextButton = findViewById(R.id.cropNext)
        progressPanel = findViewById(R.id.cropProgressPanel)
        progressText = findViewById(R.id.cropProgressText)

        findViewById<View>(R.id.cropCancel).setOnClickListener { if (!generating) finish() }
        findViewById<View>(R.id.cropDone).setOnClickListener { if (!generating) generatePdf() }
        prevButton.setOnClickListener { navigate(-1) }
        nextButton.setOnClickListener { navigate(1) }
        findViewById<Button>(R.id.cropRotate).setOnClickListener {
            saveCurrentCrop()
            // Rotation cycles 0, 90, 180, 270, then back to 0, and the crop is reset because the
            // old rectangle was measured on the differently oriented image.
            states[pageIndex].rotation = (states[pageIndex].rotation + 90) % 360
            states[pageIndex].crop = RectF(0.04f, 0.04f, 0.96f, 0.96f)
            loadPage()
        }
        findViewById<Button>(R.id.cropReset).setOnClickListener {
            // The stored state is reset directly, so a later saveCurrentCrop reads whatever the
            // view holds after resetCrop.
            states[pageIndex].crop = RectF(0.04f, 0.04f, 0.96f, 0.96f)
            cropImage.resetCrop()
        }
        setupInsets()
        loadPage()
    }

    private fun setupInsets() {
        val toolbar = findViewById<View>(R.id.cropToolbar)
        ViewCompat.setOnApplyWindowInsetsListener(toolbar) { view, insets ->
            val bottomInset = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            // Example at density 2 with a 48 px navigation bar: max(16, 48 + 12) gives 60 px; with
            // no bar the padding stays at 16 px.
            val bottomPadding = maxOf(dp(8), bottomInset + dp(6))
            view.updatePadding(bottom = bottomPadding)
            insets
        }
        ViewCompat.requestApplyInsets(toolbar)
    }

    private fun navigate(delta: Int) {
        val next = pageIndex + delta
        // Moves past the first or last page are ignored; the crop is saved before the index
        // changes so it lands on the page being left.
        if (next !in pageUris.indices) return
        saveCurrentCrop()
        pageIndex = next
        loadPage()
    }

    private fun saveCurrentCrop() {
        // Guards calls made before the views are bound or when no pages exist.
        if (!::cropImage.isInitialized || states.isEmpty()) return
        states[pageIndex].crop = cropImage.cropNormalized()
    }

    private fun loadPage() {
        // The previous preview is freed before the next page is decoded, keeping only one preview
        // in memory.
        previewBitmap?.recycle()
        previewBitmap = null
        val state = states[pageIndex]
        // A page that can't be decoded shows no image, while the label and buttons still follow it.
        val source = decodeSampled(pageUris[pageIndex], 1800) ?: run {
            Toast.makeText(this, "Nu pot încărca pagina ${pageIndex + 1}.", Toast.LENGTH_LONG).show()
            null
        }
        // rotateBitmap frees the decoded source whenever it returns a new bitmap.
        previewBitmap = source?.let { rotateBitmap(it, state.rotation) }
        cropImage.setImageBitmap(previewBitmap)
        cropImage.setCropNormalized(state.crop)
        pageLabel.text = "Pagina ${pageIndex + 1} / ${pageUris.size}"
        prevButton.isEnabled = pageIndex > 0
        nextButton.isEnabled = pageIndex < pageUris.lastIndex
        prevButton.alpha = if (prevButton.isEnabled) 1f else 0.35f
        nextButton.alpha = if (nextButton.isEnabled) 1f else 0.35f
    }

    private fun generatePdf() {
        saveCurrentCrop()
        generating = true
        progressPanel.visibility = View.VISIBLE
        Thread {
            val result = runCatching {
                // The millisecond timestamp gives each run its own file name.
                val output = File(cacheDir, "scan_crop_${System.currentTimeMillis()}.pdf")
                val document = PdfDocument()
                val background = Paint().apply { color = Color.WHITE }
                try {
                    pageUris.forEachIndexed { index, uri ->
                        runOnUiThread { progressText.text = "Procesez pagina ${index + 1} / ${pageUris.size}…" }
                        val state = states[index]
                        // error throws, runCatching captures it and the whole PDF fails; the
                        // finally block still closes the document.
                        val source = decodeSampled(uri, 3200) ?: error("Nu pot citi pagina ${index + 1}")
                        val rotated = rotateBitmap(source, state.rotation)
                        val cropped = cropBitmap(rotated, state.crop)
                        // cropBitmap returns its input when the crop covers the whole image, so
                        // the rotated bitmap is freed only when a separate crop was made.
                        if (cropped !== rotated) rotated.recycle()

                        // Page orientation follows the cropped image's aspect.
                        val landscape = cropped.width > cropped.height
                        val pageWidth = if (landscape) 1754 else 1240
                        val pageHeight = if (landscape) 1240 else 1754
                        val pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, index + 1).create()
                        val page = document.startPage(pageInfo)
                        page.canvas.drawRect(0f, 0f, pageWidth.toFloat(), pageHeight.toFloat(), background)
                        val padding = 32f
                        // Fits the image inside the padded page without distortion. Example: a
                        // 2000x3000 crop on a 1240x1754 page gives min(1176/2000, 1690/3000) =
                        // 0.563, drawn about 1127x1690 at left 57, top 32.
                        val scale = minOf(
                            (pageWidth - padding * 2f) / cropped.width,
                            (pageHeight - padding * 2f) / cropped.height
                        )
                        val drawWidth = cropped.width * scale
                        val drawHeight = cropped.height * scale
                        val left = (pageWidth - drawWidth) / 2f
                        val top = (pageHeight - drawHeight) / 2f
                        page.canvas.drawBitmap(
                            cropped,
                            null,
                            RectF(left, top, left + drawWidth, top + drawHeight),
                            Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
                        )
                        document.finishPage(page)
                        // The bitmap can be freed once finishPage has taken the page's drawing.
                        cropped.recycle()
                    }
                    // The document is written only after every page has been finished.
                    FileOutputStream(output).use { document.writeTo(it) }
                } finally { document.close() }
                output
            }
            // On failure the activity stays open with the flag cleared, so the user can adjust
            // pages and try again.
            runOnUiThread {
                generating = false
                progressPanel.visibility = View.GONE
                result.fold(
                    onSuccess = { outputFile ->
                        setResult(Activity.RESULT_OK, Intent().apply {
                            putExtra(EXTRA_OUTPUT_PATH, outputFile.absolutePath)
                            putExtra(EXTRA_PAGE_COUNT, pageUris.size)
                        })
                        finish()
                    },
                    onFailure = {
                        Toast.makeText(this, "Nu pot genera PDF-ul: ${it.message}", Toast.LENGTH_LONG).show()
                    }
                )
            }
        }.start()
    }

    /**
     * Example: width 1000 with left 0.04 and right 0.96 gives columns 40 to 960; the coercions
     * keep at least one pixel in each direction even for an empty or inverted rectangle.
     */
    private fun cropBitmap(source: Bitmap, normalized: RectF): Bitmap {
        val left = (normalized.left * source.width).toInt().coerceIn(0, source.width - 1)
        val top = (normalized.top * source.height).toInt().coerceIn(0, source.height - 1)
        val right = (normalized.right * source.width).toInt().coerceIn(left + 1, source.width)
        val bottom = (normalized.bottom * source.height).toInt().coerceIn(top + 1, source.height)
        if (left == 0 && top == 0 && right == source.width && bottom == source.height) return source
        return Bitmap.createBitmap(source, left, top, right - left, bottom - top)
    }

    private fun rotateBitmap(source: Bitmap, degrees: Int): Bitmap {
        // Maps any value into 0..359, for example -90 to 270.
        val normalized = ((degrees % 360) + 360) % 360
        if (normalized == 0) return source
        val matrix = Matrix().apply { postRotate(normalized.toFloat()) }
        // The filter flag smooths the rotated pixels; for 90 or 270 degrees the result has width
        // and height swapped.
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true).also {
            if (it !== source) source.recycle()
        }
    }

    private fun decodeSampled(uri: Uri, maxDimension: Int): Bitmap? {
        // The bounds-only pass reads the dimensions without allocating pixels.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
        // A stream that can't be opened or decoded leaves the dimensions unset, so null is
        // returned.
        if (options.outWidth <= 0 || options.outHeight <= 0) return null
        // Halve the sample size until the image fits within twice the requested dimension.
        var sample = 1
        // Example: a 6000x4000 image with maxDimension 1800 has a limit of 3600; sample 2 gives
        // 3000x2000, which passes, so the result can be up to twice the requested size.
        while (maxOf(options.outWidth / sample, options.outHeight / sample) > maxDimension * 2) {
            sample *= 2
        }
        val decodeOptions = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        // A fresh stream is opened because the bounds pass consumed the first one.
        return contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, decodeOptions) }
    }

    /**
     * Converts density-independent pixels to pixels, truncating any fraction.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    override fun onDestroy() {
        // Frees the preview still held when the activity ends.
        previewBitmap?.recycle()
        previewBitmap = null
        super.onDestroy()
    }

    companion object {
        /**
         * Extra holding the page URIs as a string list; the other two carry the result file's
         * absolute path and the page count.
         */
        const val EXTRA_PAGE_URIS = "scan_page_uris"
        const val EXTRA_OUTPUT_PATH = "scan_output_path"
        const val EXTRA_PAGE_COUNT = "scan_page_count"
    }
}
