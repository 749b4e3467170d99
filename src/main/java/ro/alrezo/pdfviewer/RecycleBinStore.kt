package ro.alrezo.pdfviewer

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Recycle bin: copies under filesDir/recycle_bin and their index as a JSON array under "items" in
 * the "recycle_bin" preferences.
 */
class RecycleBinStore(private val context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("recycle_bin", Context.MODE_PRIVATE)
    private val dir = File(context.filesDir, "recycle_bin").apply { mkdirs() }

    /** Copies the document into the bin; the caller decides what happens to the original. */
    fun add(uri: Uri, title: String): TrashItem {
        val id = "${System.currentTimeMillis()}_${(title.hashCode() and 0xffff).toString(16)}"
        val copy = File(dir, "$id.pdf")
        context.contentResolver.openInputStream(uri)?.use { input -> copy.outputStream().use { input.copyTo(it) } }
            ?: error("Nu pot citi documentul")
        val item = TrashItem(id, title.ifBlank { "Document PDF" }, System.currentTimeMillis(), copy.absolutePath, uri.toString())
        save(all() + item)
        return item
    }

    /** Newest first; entries whose copy is gone are hidden. */
    fun all(): List<TrashItem> = runCatching {
        val array = JSONArray(prefs.getString("items", "[]") ?: "[]")
        (0 until array.length()).mapNotNull { index ->
            val o = array.optJSONObject(index) ?: return@mapNotNull null
            TrashItem(o.optString("id"), o.optString("title", "Document PDF"), o.optLong("addedAt"), o.optString("path"), o.optString("originalUri"))
        }
    }.getOrElse { emptyList() }.filter { File(it.path).exists() }.sortedByDescending { it.addedAt }

    fun remove(id: String) {
        all().firstOrNull { it.id == id }?.let { File(it.path).delete() }
        save(all().filterNot { it.id == id })
    }

    private fun save(items: List<TrashItem>) {
        val array = JSONArray()
        items.forEach { array.put(JSONObject().put("id", it.id).put("title", it.title).put("addedAt", it.addedAt).put("path", it.path).put("originalUri", it.originalUri)) }
        prefs.edit().putString("items", array.toString()).apply()
    }
}
