/*
 * Exports a fixed set of SharedPreferences files into one JSON document at a location the user
 * picks, and merges such a document back into those files. Each file becomes a top-level object
 * named after the file, next to format, app and version fields that the restore path does not
 * read. Both directions go through the system document picker, and the outcome appears in the
 * status text.
 */
package ro.alrezo.pdfviewer

import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

import org.json.JSONObject

class BackupRestoreActivity : SkinnedActivity() {
    private lateinit var status: TextView
    /**
     * Preference files not named here are never written or restored.
     */
    private val names = listOf("appearance_v16","app_lock_prefs","scan_storage_prefs","folder_watch","smart_rules","pdf_viewer_history","reflow_prefs")
    /**
     * A null uri means the picker was cancelled, and nothing happens then.
     */
    private val save: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri -> uri?.let { writeBackup(it) } }
    private val open: ActivityResultLauncher<Array<String>> = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let { readBackup(it) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_backup_restore)
        status = findViewById(R.id.backupStatus)
        findViewById<TextView>(R.id.backupExport).setOnClickListener { save.launch("pdf_viewer_pro_v2_backup.json") }
        findViewById<TextView>(R.id.backupImport).setOnClickListener { open.launch(arrayOf("application/json", "text/plain")) }
    }

    private fun writeBackup(uri: Uri) {
        val root = JSONObject()
        root.put("format", 2)
        root.put("app", "PDF Viewer Pro")
        root.put("version", "2.0")
        names.forEach { file ->
            val obj = JSONObject()
            // Only String, Boolean, Int, Long and Float values are kept, so other value types are
            // dropped; the key filter ignores case, so keys such as "cloudToken" are skipped.
            getSharedPreferences(file, MODE_PRIVATE).all.forEach { (k, v) ->
                // Credentials and folder access grants are never exported
                if (!k.contains("password", true) && !k.contains("secret", true) && !k.contains("tree_uri", true) && !k.contains("token", true)) {
                    // Floats are written as doubles, which readBackup stores back as floats.
                    when (v) { is String -> obj.put(k,v); is Boolean -> obj.put(k,v); is Int -> obj.put(k,v); is Long -> obj.put(k,v); is Float -> obj.put(k,v.toDouble()) }
                }
            }
            // A file with no exportable keys still appears as an empty object.
            root.put(file, obj)
        }
        // A null stream becomes an exception that runCatching reports as the error text.
        runCatching { contentResolver.openOutputStream(uri, "w")!!.writer(Charsets.UTF_8).use { it.write(root.toString(2)) } }
            .onSuccess { status.text = "Backup V2 creat: setări, reguli, favorite, tag-uri și istoric. Parolele și accesul Cloud nu sunt exportate." }
            .onFailure { status.text = "Eroare: ${it.message}" }
    }

    private fun readBackup(uri: Uri) {
        runCatching {
            val text = contentResolver.openInputStream(uri)!!.bufferedReader(Charsets.UTF_8).use { it.readText() }
            // Malformed JSON throws here, before any preference file is changed.
            val root = JSONObject(text)
            names.forEach { file ->
                val obj = root.optJSONObject(file) ?: return@forEach
                val prefs = getSharedPreferences(file, MODE_PRIVATE)
                val edit = prefs.edit()
                obj.keys().forEach { k ->
                    when (val v = obj.get(k)) {
                        is Boolean -> edit.putBoolean(k,v)
                        // JSON writes a whole double such as 20.0 as 20 and a small long as an int, so a key that holds a float or a long here keeps its type.
                        is Int -> when (prefs.all[k]) { is Float -> edit.putFloat(k, v.toFloat()); is Long -> edit.putLong(k, v.toLong()); else -> edit.putInt(k,v) }
                        is Long -> edit.putLong(k,v)
                        is Double -> edit.putFloat(k,v.toFloat())
                        is String -> edit.putString(k,v)
                    }
                }
                // Nested objects, arrays and JSON null values fall through the type match and are
                // not restored.
                edit.apply()
            }
        }.onSuccess { status.text = "Backup restaurat. Repornește aplicația pentru aplicarea completă. Folderele Cloud/SAF și parolele trebuie reselectate din motive de securitate."; Toast.makeText(this, "Restaurare V2 finalizată.", Toast.LENGTH_LONG).show() }
            .onFailure { status.text = "Backup invalid: ${it.message}" }
    }
}
