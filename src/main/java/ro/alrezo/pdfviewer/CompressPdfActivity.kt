/*
 * Lets the user pick a PDF and compress it at one of three quality levels into a cache file on a
 * background thread. It then asks where to save the result and copies the cache file there. The
 * temp field links the steps: run creates it, the save callback reads it, onSaveInstanceState
 * carries its path across recreation, and onDestroy deletes it when the screen finishes. The save
 * prompt opens only after compression succeeds.
 */
package ro.alrezo.pdfviewer

import android.net.Uri
import android.os.Bundle
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import java.io.File

class CompressPdfActivity : SkinnedActivity() {
    private var source: Uri? = null
    private lateinit var status: TextView
    /**
     * Path of the last compressed output in cacheDir; this is what the save callback copies.
     */
    private var temp: File? = null

    private val picker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) { source = uri; findViewById<TextView>(R.id.compressSource).text = uri.lastPathSegment ?: "PDF selectat" }
    }
    private val save = registerForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { out ->
        val generated = temp
        // A null out means the save dialog was cancelled, and the cache file stays in place for
        // later.
        if (generated == null || out == null) return@registerForActivityResult
        Thread {
            val result = runCatching { contentResolver.openOutputStream(out, "w")!!.use { output -> generated.inputStream().use { it.copyTo(output) } } }
            runOnUiThread { Toast.makeText(this, if (result.isSuccess) "PDF comprimat salvat." else "Eroare: ${result.exceptionOrNull()?.message}", Toast.LENGTH_LONG).show(); if (result.isSuccess) finish() }
        }.start()
    }

    /** Keeps the finished cache file when the screen is recreated while the save screen is open. */
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); outState.putString("temp", temp?.path) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the cache file path so a save result that arrives after recreation can still be
        // copied.
        temp = savedInstanceState?.getString("temp")?.let(::File)
        setContentView(R.layout.activity_compress_pdf)
        status = findViewById(R.id.compressStatus)
        source = intent.getStringExtra(EXTRA_URI)?.let { Uri.parse(it) }
        findViewById<TextView>(R.id.compressSource).text = source?.lastPathSegment ?: "Niciun PDF selectat"
        findViewById<TextView>(R.id.compressChoose).setOnClickListener { picker.launch(arrayOf("application/pdf")) }
        findViewById<TextView>(R.id.compressStart).setOnClickListener { run() }
    }

    private fun run() {
        val uri = source ?: run { Toast.makeText(this, "Alege un PDF.", Toast.LENGTH_SHORT).show(); return }
        // When neither the small nor the max option is selected, the middle value 0.65 is used.
        val quality = when (findViewById<RadioGroup>(R.id.compressQuality).checkedRadioButtonId) { R.id.compressSmall -> 0.45f; R.id.compressMax -> 0.90f; else -> 0.65f }
        // -1 marks an unknown input size, which the status line shows as "?".
        val inputSize = runCatching { contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L }.getOrDefault(-1L)
        val outFile = File(cacheDir, "compress_${System.currentTimeMillis()}.pdf")
        // Deletes any earlier result before replacing it, so repeated runs leave only one cache
        // file.
        temp?.delete(); temp = outFile
        Thread {
            val result = runCatching { PdfCompressor.compress(this, uri, outFile, quality) { done, total -> runOnUiThread { status.text = "Procesez $done / $total" } } }
            runOnUiThread {
                if (result.isSuccess) {
                    status.text = "Gata: ${if (inputSize > 0) formatBytes(inputSize) else "?"} → ${formatBytes(outFile.length())}"
                    // For example, report.pdf gives report_compressed.pdf; the base is cut to 80
                    // characters.
                    val base = (uri.lastPathSegment ?: "document").substringBeforeLast('.').take(80)
                    save.launch("${base}_compressed.pdf")
                } else status.text = "Eroare: ${result.exceptionOrNull()?.message}"
            }
        }.start()
    }

    /**
     * For example, 1536 becomes "2 KB" and 3145728 becomes "3.0 MB".
     */
    private fun formatBytes(v: Long) = when { v >= 1024*1024 -> "%.1f MB".format(v / 1024f / 1024f); v >= 1024 -> "%.0f KB".format(v / 1024f); else -> "$v B" }
    /**
     * isFinishing is false during rotation, so the cache file survives recreation and is removed
     * only when the screen is left.
     */
    override fun onDestroy() { if (isFinishing) temp?.delete(); super.onDestroy() }

    companion object { const val EXTRA_URI = "uri" }
}
