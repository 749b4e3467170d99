/*
 * Keeps private PDF copies of opened documents as versions. createSnapshot streams the content
 * behind a Uri into a file under the app's pdf_versions directory, and the metadata index lives as
 * one JSON array string under "items" in the document_versions preferences. Every lookup goes
 * through read() and then all(), which drops entries whose copy no longer exists and sorts newest
 * first. As a result, each later save also prunes those stale entries.
 */
package ro.alrezo.pdfviewer

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest

class DocumentVersionStore(private val context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("document_versions", Context.MODE_PRIVATE)
    /**
     * The directory is created once when the store is built, and snapshot files are later written
     * straight into it.
     */
    private val dir = File(context.filesDir, "pdf_versions").apply { mkdirs() }

    fun createSnapshot(uri: Uri, title: String): DocumentVersion {
        val created = System.currentTimeMillis()
        // The id is the creation time in milliseconds, an underscore, then 12 hex characters from
        // the source Uri, so two snapshots of one document differ only by timestamp.
        val id = "${created}_${shortHash(uri.toString())}"
        val destination = File(dir, "$id.pdf")
        // When the resolver returns a null stream, error() throws IllegalStateException with the
        // Romanian message.
        context.contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(destination).use { output -> input.copyTo(output) }
        } ?: error("Nu pot citi documentul")
        val version = DocumentVersion(
            id = id,
            sourceUri = uri.toString(),
            title = title.ifBlank { "Document PDF" },
            createdAt = created,
            path = destination.absolutePath,
            size = destination.length()
        )
        // Only the 120 newest entries by createdAt stay in the index; the copies of older ones are deleted.
        save((all() + version).sortedByDescending { it.createdAt }.also { it.drop(120).forEach { old -> File(old.path).delete() } }.take(120))
        return version
    }

    fun all(): List<DocumentVersion> = read()
        .filter { File(it.path).exists() }
        .sortedByDescending { it.createdAt }

    fun forSource(uri: String): List<DocumentVersion> = all().filter { it.sourceUri == uri }

    fun file(version: DocumentVersion): File = File(version.path)

    fun delete(id: String) {
        // Failures while deleting the file are swallowed, so the index entry below is still
        // removed.
        all().firstOrNull { it.id == id }?.let { runCatching { File(it.path).delete() } }
        save(all().filterNot { it.id == id })
    }

    private fun shortHash(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        // Takes the first 6 digest bytes, each formatted as two lowercase hex digits.
        return digest.take(6).joinToString("") { "%02x".format(it) }
    }

    /**
     * Any parse failure yields an empty list, and any non-object element is skipped. Missing keys
     * fall back to empty strings or 0.
     */
    private fun read(): List<DocumentVersion> = runCatching {
        val array = JSONArray(prefs.getString("items", "[]") ?: "[]")
        (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            DocumentVersion(
                item.optString("id"),
                item.optString("sourceUri"),
                item.optString("title", "Document PDF"),
                item.optLong("createdAt"),
                item.optString("path"),
                item.optLong("size")
            )
        }
    }.getOrElse { emptyList() }

    private fun save(items: List<DocumentVersion>) {
        val array = JSONArray()
        items.forEach { item ->
            array.put(
                JSONObject()
                    .put("id", item.id)
                    .put("sourceUri", item.sourceUri)
                    .put("title", item.title)
                    .put("createdAt", item.createdAt)
                    .put("path", item.path)
                    .put("size", item.size)
            )
        }
        // apply() writes to disk asynchronously, while the in-memory preferences see the new
        // string at once.
        prefs.edit().putString("items", array.toString()).apply()
    }
}
