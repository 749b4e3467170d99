package ro.alrezo.pdfviewer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Images → PDF: each image cropped and rotated in ScanCropActivity, the PDF saved where the storage settings say. */
class ImagesToPdfActivity : SkinnedActivity() {
    private lateinit var status: TextView
    private lateinit var openButton: TextView
    private var saved: Uri? = null

    private val picker = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isEmpty()) return@registerForActivityResult
        uris.forEach { runCatching { contentResolver.takePersistableUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION) } }
        crop.launch(Intent(this, ScanCropActivity::class.java)
            .putStringArrayListExtra(ScanCropActivity.EXTRA_PAGE_URIS, ArrayList(uris.map { it.toString() }))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }
    private val crop = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val path = result.data?.getStringExtra(ScanCropActivity.EXTRA_OUTPUT_PATH)
        if (result.resultCode == Activity.RESULT_OK && path != null) save(File(path), result.data!!.getIntExtra(ScanCropActivity.EXTRA_PAGE_COUNT, 0))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_images_to_pdf)
        status = findViewById(R.id.imagesStatus)
        openButton = findViewById(R.id.imagesOpen)
        openButton.visibility = View.GONE
        findViewById<TextView>(R.id.imagesChoose).setOnClickListener { picker.launch(arrayOf("image/*")) }
        openButton.setOnClickListener {
            val uri = saved ?: return@setOnClickListener
            startActivity(Intent(this, MainActivity::class.java).setAction(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        }
    }

    private fun save(pdf: File, pages: Int) {
        status.text = "Salvez PDF-ul…"
        val name = "Scan_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())}.pdf"
        Thread {
            val result = runCatching { ScanStorageManager.save(this, pdf, name) }
            pdf.delete()
            runOnUiThread {
                result.onSuccess {
                    PdfHistoryStore(this).addOrTouch(it.localUri.toString(), it.fileName, pages)
                    saved = it.localUri
                    status.text = "PDF salvat ($pages pagini): ${it.localLocation} / ${it.fileName}" + if (it.cloudMessage.isNotBlank()) "\n${it.cloudMessage}" else ""
                    openButton.visibility = View.VISIBLE
                }.onFailure { status.text = "Eroare: ${it.message}" }
            }
        }.start()
    }
}
