/*
 * Hub screen for PDF tools that holds one selected document Uri and forwards it to whichever tool
 * button is tapped. The Uri can come from the launching intent's "uri" extra, from saved instance
 * state, or from the system document picker. bind wires each tool button to start its activity
 * with the Uri as a string extra and a read grant. While nothing is selected, the buttons refuse
 * with a toast.
 */
package ro.alrezo.pdfviewer

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

class EditorProActivity : SkinnedActivity() {

    companion object {
        /**
         * The same key names the incoming intent extra, the saved-state entry and the extra passed
         * to every tool.
         */
        const val EXTRA_URI = "uri"
    }

    /**
     * Null until a PDF arrives, and each tool button checks it on every tap.
     */
    private var source: Uri? = null
    private lateinit var status: TextView

    /**
     * Registered in a property initializer, which meets the rule that activity result callbacks
     * must be registered before the activity is started.
     */
    private val picker: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(
            ActivityResultContracts.OpenDocument()
        ) { uri ->
            if (uri != null) {
                // A persistable read grant keeps the document readable after restarts. Failures
                // from providers that do not offer one are ignored.
                runCatching {
                    contentResolver.takePersistableUriPermission(
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                }

                source = uri
                status.text = "PDF selectat. Alege operația."
            }
        }

    /**
     * Only the Uri is saved, as a string, or null when nothing is selected.
     */
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); outState.putString(EXTRA_URI, source?.toString()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_editor_pro)

        status =
            findViewById(
                R.id.editorProStatus
            )

        // The intent is read first, and the saved state below overwrites it, so after recreation a
        // document picked here wins over the one from the intent.
        intent
            .getStringExtra(EXTRA_URI)
            ?.takeIf { it.isNotBlank() }
            ?.let {
                source = Uri.parse(it)
                status.text = "PDF preluat din Viewer."
            }
        // A PDF picked here outlives a rotation.
        savedInstanceState?.getString(EXTRA_URI)?.let { source = Uri.parse(it) }

        findViewById<TextView>(
            R.id.editorChoosePdf
        ).setOnClickListener {
            picker.launch(
                arrayOf(
                    "application/pdf"
                )
            )
        }

        bind(
            R.id.editorAnnotate,
            AnnotatePdfActivity::class.java
        )

        bind(
            R.id.editorOrganize,
            OrganizePdfActivity::class.java
        )

        bind(
            R.id.editorWatermark,
            WatermarkPdfActivity::class.java
        )

        bind(
            R.id.editorForms,
            FormFillActivity::class.java
        )

        bind(
            R.id.editorCompress,
            CompressPdfActivity::class.java
        )

        bind(
            R.id.editorProtect,
            ProtectPdfActivity::class.java
        )
    }

    private fun bind(
        id: Int,
        cls: Class<*>
    ) {
        findViewById<TextView>(id)
            .setOnClickListener {
                // Copied to a local so the null check smart-casts for the rest of the listener.
                val current = source

                if (current == null) {
                    Toast.makeText(
                        this,
                        "Selectează întâi un PDF.",
                        Toast.LENGTH_SHORT
                    ).show()

                    return@setOnClickListener
                }

                // FLAG_GRANT_READ_URI_PERMISSION passes read access for the content Uri on to the
                // started tool activity.
                startActivity(
                    Intent(
                        this,
                        cls
                    ).putExtra(
                        EXTRA_URI,
                        current.toString()
                    ).addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                )
            }
    }
}
