/*
 * Produces a copy of a chosen PDF with an OCR text layer and then lets the user save it. build
 * runs SearchablePdfBuilder on a worker thread, which writes into a cache file and reports
 * progress to the UI thread. When it succeeds, it opens a create-document picker, and the save
 * callback copies the cache file to the chosen destination on another thread. temp links these
 * steps and is kept in instance state, so the result survives recreation while the picker is open.
 */
package ro.alrezo.pdfviewer

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import java.io.File
import java.io.FileInputStream

class SearchablePdfActivity : SkinnedActivity() {
    companion object { const val EXTRA_URI = "uri" }

    private lateinit var status: TextView
    private lateinit var progress: ProgressBar
    private var source: Uri? = null
    /**
     * Path of the latest build output; the save callback reads it and onDestroy deletes it.
     */
    private var temp: File? = null

    private val picker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            runCatching { contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
            source = uri
            findViewById<TextView>(R.id.searchableSource).text = uri.lastPathSegment ?: "PDF selectat"
        }
    }

    private val save = registerForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { destination ->
        val produced = temp
        // If the picker was cancelled or the cache file is gone, the callback does nothing.
        if (destination == null || produced == null || !produced.exists()) return@registerForActivityResult
        Thread {
            val result = runCatching {
                // A null stream from the resolver becomes an exception, so the toast reports a
                // failed save.
                contentResolver.openOutputStream(destination, "w")?.use { output ->
                    FileInputStream(produced).use { input -> input.copyTo(output) }
                } ?: throw IllegalStateException("Destinație indisponibilă")
            }
            runOnUiThread {
                val message = if (result.isSuccess) "PDF searchable salvat." else "Salvare eșuată: ${result.exceptionOrNull()?.message}"
                Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                // Finishing makes isFinishing true in onDestroy, which deletes the cache file
                // after a successful copy.
                if (result.isSuccess) finish()
            }
        }.start()
    }

    /** Keeps the finished cache file when the screen is recreated while the save screen is open. */
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); outState.putString("temp", temp?.path) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the cache file path before any new build can replace it.
        temp = savedInstanceState?.getString("temp")?.let(::File)
        setContentView(R.layout.activity_searchable_pdf)
        status = findViewById(R.id.searchableStatus)
        progress = findViewById(R.id.searchableProgress)
        source = intent.getStringExtra(EXTRA_URI)?.let(Uri::parse)
        findViewById<TextView>(R.id.searchableSource).text = source?.lastPathSegment ?: "Niciun PDF selectat"
        findViewById<TextView>(R.id.searchableChoose).setOnClickListener {
            picker.launch(arrayOf("application/pdf", "application/x-pdf"))
        }
        findViewById<TextView>(R.id.searchableCreate).setOnClickListener { build() }
    }

    private fun build() {
        // Without a source, the toast is shown and the function returns.
        val uri = source ?: return Toast.makeText(this, "Alege un PDF.", Toast.LENGTH_SHORT).show()
        status.text = "OCR și creare strat text…"
        progress.progress = 0
        // Removes the previous build output, so only the newest cache file is kept.
        temp?.delete()
        val output = File(cacheDir, "searchable_${System.currentTimeMillis()}.pdf").also { temp = it }
        Thread {
            val result = runCatching {
                SearchablePdfBuilder.build(this, uri, output) { done, total ->
                    runOnUiThread {
                        // coerceAtLeast(1) keeps the bar maximum positive even if the builder
                        // reports zero pages.
                        progress.max = total.coerceAtLeast(1)
                        progress.progress = done
                        status.text = "Procesez pagina $done / $total"
                    }
                }
            }
            runOnUiThread {
                if (result.isSuccess) {
                    val value = result.getOrThrow()
                    status.text = "Gata: ${value.pages} pagini, ${value.recognizedChars} caractere OCR."
                    // Suggested name: "scan.pdf" becomes "scan_searchable.pdf", and a segment
                    // without a dot is kept whole; the stem is cut to 80 characters.
                    save.launch((uri.lastPathSegment ?: "document").substringBeforeLast('.').take(80) + "_searchable.pdf")
                } else {
                    status.text = "Eroare: ${result.exceptionOrNull()?.message}"
                }
            }
        }.start()
    }

    override fun onDestroy() {
        // Deletes only when finishing, so a configuration change keeps the file whose path
        // onSaveInstanceState stored.
        if (isFinishing) temp?.delete()
        super.onDestroy()
    }
}
