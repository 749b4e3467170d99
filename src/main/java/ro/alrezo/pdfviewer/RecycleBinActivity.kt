package ro.alrezo.pdfviewer

import android.net.Uri
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Documents moved out of the library: restore to a chosen place, delete for good, empty the bin. */
class RecycleBinActivity : SkinnedActivity() {
    private val store by lazy { RecycleBinStore(this) }
    private lateinit var status: TextView
    private lateinit var list: LinearLayout
    private var restoring: TrashItem? = null

    private val save = registerForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { destination ->
        val item = restoring ?: return@registerForActivityResult
        if (destination == null) return@registerForActivityResult
        runCatching {
            contentResolver.openOutputStream(destination, "wt")?.use { out -> File(item.path).inputStream().use { it.copyTo(out) } } ?: error("Destinație indisponibilă")
            PdfHistoryStore(this).addOrTouch(destination.toString(), item.title, runCatching { PdfRenderUtils.pageCount(this, destination) }.getOrDefault(0))
            store.remove(item.id)
        }.onSuccess { status.text = "Document restaurat și adăugat în bibliotecă." }
            .onFailure { status.text = "Eroare: ${it.message}" }
        restoring = null
        render()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycle_bin)
        status = findViewById(R.id.trashStatus)
        list = findViewById(R.id.trashList)
        findViewById<TextView>(R.id.trashEmpty).setOnClickListener {
            AlertDialog.Builder(this).setTitle("Golești coșul?").setMessage("Documentele vor fi șterse definitiv.").setNegativeButton("Anulează", null)
                .setPositiveButton("Golește") { _, _ -> store.all().forEach { store.remove(it.id) }; status.text = "Coșul a fost golit."; render() }.show()
        }
        render()
    }

    private fun render() {
        list.removeAllViews()
        val items = store.all()
        if (items.isEmpty()) {
            list.addView(TextView(this).apply { text = "Coșul de reciclare este gol."; setTextColor(SkinPrefs.color(this@RecycleBinActivity, R.attr.appMuted)); setPadding(12, 40, 12, 40) })
            return
        }
        val format = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
        items.forEach { item ->
            list.addView(TextView(this).apply {
                text = "🗑  ${item.title}\n${format.format(Date(item.addedAt))}"
                setTextColor(SkinPrefs.color(this@RecycleBinActivity, R.attr.appText))
                setPadding(16, 16, 16, 16)
                background = getDrawable(R.drawable.list_item)
                setOnClickListener {
                    AlertDialog.Builder(this@RecycleBinActivity).setTitle(item.title).setItems(arrayOf("Restaurează", "Șterge definitiv")) { _, which ->
                        if (which == 0) { restoring = item; save.launch(item.title) }
                        else AlertDialog.Builder(this@RecycleBinActivity).setTitle("Ștergi definitiv?").setMessage(item.title).setNegativeButton("Anulează", null)
                            .setPositiveButton("Șterge") { _, _ -> store.remove(item.id); status.text = "Document șters definitiv."; render() }.show()
                    }.show()
                }
            })
        }
    }
}
