/*
 * Persists the cloud upload queue as a JSON array under one SharedPreferences key. Each call that
 * changes the queue reads the whole list, edits it and writes it back while holding LOCK. all()
 * returns entries ordered by addedAt. The URI acts as the unique key.
 */
package ro.alrezo.pdfviewer

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

class CloudQueueStore(context: Context) {
    private val prefs = context.getSharedPreferences("cloud_sync_queue", Context.MODE_PRIVATE)
    /** The batch screen adds while the sync worker removes, so each read-change-write holds this process-wide lock. */
    private companion object { val LOCK = Any() }

    fun all(): List<CloudQueueItem> = read().sortedBy { it.addedAt }

    fun add(uri: String, name: String): Unit = synchronized(LOCK) {
        val list = read().toMutableList()
        // A URI already in the queue is left unchanged, so adding it again keeps its original
        // addedAt and attempt count.
        if (list.any { it.uri == uri }) {
            write(list)
            return
        }
        list += CloudQueueItem(uri = uri, name = name, addedAt = System.currentTimeMillis())
        write(list)
    }

    fun remove(uri: String) = synchronized(LOCK) {
        write(read().filterNot { it.uri == uri })
    }

    fun updateError(uri: String, error: String) = synchronized(LOCK) {
        write(read().map {
            // Each failure raises attempts by one, and only the first 300 characters of the
            // message are stored.
            if (it.uri == uri) it.copy(attempts = it.attempts + 1, lastError = error.take(300)) else it
        })
    }

    fun clear() = write(emptyList())

    private fun read(): List<CloudQueueItem> {
        val raw = prefs.getString("items", "[]") ?: "[]"
        // Unparseable JSON gives an empty queue instead of an exception. Entries that are not
        // objects or have a blank uri are dropped, and missing fields get defaults.
        return try {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val uri = o.optString("uri")
                    if (uri.isNotBlank()) add(CloudQueueItem(
                        uri = uri,
                        name = o.optString("name", "document.pdf"),
                        addedAt = o.optLong("addedAt", System.currentTimeMillis()),
                        attempts = o.optInt("attempts", 0),
                        lastError = o.optString("lastError", "")
                    ))
                }
            }
        } catch (_: Exception) { emptyList() }
    }

    private fun write(items: List<CloudQueueItem>) {
        val arr = JSONArray()
        items.forEach {
            arr.put(JSONObject().apply {
                put("uri", it.uri)
                put("name", it.name)
                put("addedAt", it.addedAt)
                put("attempts", it.attempts)
                put("lastError", it.lastError)
            })
        }
        // apply() updates the in-memory preferences at once and saves to disk in the background,
        // so the next read() already sees this list.
        prefs.edit().putString("items", arr.toString()).apply()
    }
}
