package ro.alrezo.pdfviewer

import android.net.Uri
import android.os.Bundle
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDCheckBox
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDTextField

/** Fills the text fields and check boxes of a PDF's AcroForm and saves the filled copy. */
class FormFillActivity : SkinnedActivity() {
    private lateinit var status: TextView
    private lateinit var fields: LinearLayout
    private var source: Uri? = null
    /** One input per field, keyed by the field's fully qualified name. */
    private val inputs = linkedMapOf<String, TextView>()

    private val save = registerForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { destination ->
        val uri = source
        if (destination != null && uri != null) write(uri, destination)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_form_fill)
        status = findViewById(R.id.formStatus)
        fields = findViewById(R.id.formFields)
        findViewById<TextView>(R.id.formSave).setOnClickListener {
            if (inputs.isEmpty()) Toast.makeText(this, "Nu există câmpuri de completat.", Toast.LENGTH_SHORT).show()
            else save.launch("${(source?.lastPathSegment ?: "formular").substringAfterLast('/').substringBeforeLast('.')}_completat.pdf")
        }
        source = intent.getStringExtra(EXTRA_URI)?.takeIf { it.isNotBlank() }?.let(Uri::parse)
        source?.let { load(it) } ?: run { status.text = "Niciun PDF selectat." }
    }

    private fun load(uri: Uri) {
        status.text = "Citesc formularul…"
        Thread {
            val result = runCatching {
                PDFBoxResourceLoader.init(applicationContext)
                contentResolver.openInputStream(uri)?.use { input ->
                    PDDocument.load(input).use { document ->
                        document.documentCatalog.acroForm?.fieldTree?.mapNotNull { field ->
                            when (field) {
                                is PDTextField -> Triple(field.fullyQualifiedName, false, field.valueAsString ?: "")
                                is PDCheckBox -> Triple(field.fullyQualifiedName, true, field.isChecked.toString())
                                else -> null
                            }
                        }.orEmpty()
                    }
                } ?: error("Nu pot citi PDF-ul")
            }
            runOnUiThread {
                result.onSuccess { found ->
                    if (found.isEmpty()) { status.text = "Documentul nu are un formular completabil."; return@onSuccess }
                    found.forEach { (name, isCheckBox, value) ->
                        val view = if (isCheckBox) CheckBox(this).apply { text = name; isChecked = value == "true" }
                        else EditText(this).apply { hint = name; setText(value) }
                        view.setTextColor(SkinPrefs.color(this, R.attr.appText))
                        fields.addView(view)
                        inputs[name] = view
                    }
                    status.text = "${found.size} câmpuri găsite."
                }.onFailure { status.text = "Eroare: ${it.message}" }
            }
        }.start()
    }

    private fun write(uri: Uri, destination: Uri) {
        val values = inputs.mapValues { (_, view) -> if (view is CheckBox) view.isChecked.toString() else view.text.toString() }
        status.text = "Salvez formularul…"
        Thread {
            val result = runCatching {
                contentResolver.openInputStream(uri)?.use { input ->
                    PDDocument.load(input).use { document ->
                        val form = document.documentCatalog.acroForm ?: error("Documentul nu are formular")
                        values.forEach { (name, value) ->
                            when (val field = form.getField(name)) {
                                is PDCheckBox -> if (value == "true") field.check() else field.unCheck()
                                is PDTextField -> field.value = value
                            }
                        }
                        contentResolver.openOutputStream(destination, "wt")?.use { document.save(it) } ?: error("Destinație indisponibilă")
                    }
                } ?: error("Nu pot citi PDF-ul")
            }
            runOnUiThread { status.text = if (result.isSuccess) "Formular salvat." else "Eroare: ${result.exceptionOrNull()?.message}" }
        }.start()
    }

    companion object { const val EXTRA_URI = "uri" }
}
