/*
 * Keeps the PDF history as one JSON array string under the "items" key of a private
 * SharedPreferences file. Every read decodes that whole array into PdfHistoryItem values, and
 * every write encodes the whole list back. Queries read and sort without taking the lock. Each
 * mutation reads the list, changes the entries whose uri matches and writes it back, all inside
 * the shared lock. Only addOrTouch creates entries and only it trims the list, while the other
 * updates rewrite the list unchanged when no entry has the uri.
 */
package ro.alrezo.pdfviewer

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class PdfHistoryStore(context: Context) {
    /** The worker and the screens each make their own store: read-change-write updates take this one lock, so none loses another's change. */
    private companion object { val LOCK = Any() }

    private val prefs: SharedPreferences = context.getSharedPreferences("pdf_viewer_history", Context.MODE_PRIVATE)

    /**
     * Favorites come first, and within each group the newest lastOpened leads, so an old favorite
     * sorts above a non-favorite opened a minute ago.
     */
    fun all(): List<PdfHistoryItem> = readItems().sortedWith(compareByDescending<PdfHistoryItem> { it.favorite }.thenByDescending { it.lastOpened })

    fun recent(): List<PdfHistoryItem> = readItems().sortedByDescending { it.lastOpened }

    fun favorites(): List<PdfHistoryItem> = readItems().filter { it.favorite }.sortedByDescending { it.lastOpened }

    fun find(uri: String?): PdfHistoryItem? {
        // A null uri returns at once without reading preferences.
        if (uri == null) return null
        return readItems().firstOrNull { it.uri == uri }
    }

    fun addOrTouch(uri: String, title: String, pageCount: Int) = synchronized(LOCK) {
        val items = readItems().toMutableList()
        val existing = items.firstOrNull { it.uri == uri }
        // Removing before adding keeps a single entry per uri, while favorite, category, tags,
        // cloud status and last page carry over from the old entry.
        items.removeAll { it.uri == uri }
        // The saved page is clamped to the new page count: a saved page 12 in a 10-page file
        // becomes 9, and a pageCount of 0 gives 0.
        items.add(PdfHistoryItem(uri, title, pageCount, System.currentTimeMillis(), existing?.favorite ?: false, existing?.category ?: "General", existing?.tags ?: emptyList(), (existing?.lastPage ?: 0).coerceIn(0, (pageCount - 1).coerceAtLeast(0)), existing?.cloudStatus ?: "local"))
        // Trimming happens only here, because this is the only method that can grow the list.
        writeItems(trim(items))
    }

    fun toggleFavorite(uri: String): Boolean = synchronized(LOCK) {
        // Stays false when no entry matches, so an unknown uri reports not-favorite and the list
        // is rewritten unchanged.
        var result = false
        val items = readItems().map {
            if (it.uri == uri) {
                result = !it.favorite
                it.copy(favorite = result)
            } else it
        }
        writeItems(items)
        result
    }

    fun isFavorite(uri: String): Boolean = find(uri)?.favorite ?: false

    fun updateLastPage(uri: String, page: Int) = synchronized(LOCK) {
        val items = readItems().map {
            // Only negative pages are clamped here, and the page is not checked against pageCount.
            if (it.uri == uri) it.copy(lastPage = page.coerceAtLeast(0)) else it
        }
        writeItems(items)
    }

    fun updateMetadata(uri: String, category: String, tags: List<String>) = synchronized(LOCK) {
        // A blank category falls back to "General", and the result is cut to 40 characters.
        val cleanCategory = category.trim().ifBlank { "General" }.take(40)
        // Tags are trimmed, blanks are dropped and duplicates are removed keeping the first
        // occurrence, then the list is capped at 12.
        val cleanTags = tags.map { it.trim() }.filter { it.isNotBlank() }.distinct().take(12)
        val items = readItems().map {
            if (it.uri == uri) it.copy(category = cleanCategory, tags = cleanTags) else it
        }
        writeItems(items)
    }

    fun updateCloudStatus(uri: String, status: String) = synchronized(LOCK) {
        val items = readItems().map {
            if (it.uri == uri) it.copy(cloudStatus = status) else it
        }
        writeItems(items)
    }

    fun remove(uri: String) = synchronized(LOCK) {
        writeItems(readItems().filter { it.uri != uri })
    }

    fun clearRecentsKeepFavorites() = synchronized(LOCK) {
        writeItems(readItems().filter { it.favorite })
    }

    // Keeps every favorite plus the 60 most recently opened other documents.
    private fun trim(items: List<PdfHistoryItem>): List<PdfHistoryItem> {
        val favorites = items.filter { it.favorite }
        val recent = items.filter { !it.favorite }.sortedByDescending { it.lastOpened }.take(60)
        // Favorites keep their stored order ahead of the sorted recents, and distinctBy keeps only
        // the first entry if a uri repeats.
        return (favorites + recent).distinctBy { it.uri }
    }

    private fun readItems(): List<PdfHistoryItem> {
        return try {
            // A missing key parses as an empty array. Malformed JSON lands in the catch, so a
            // corrupt store reads as empty history.
            val array = JSONArray(prefs.getString("items", "[]") ?: "[]")
            buildList {
                for (i in 0 until array.length()) {
                    val obj = array.optJSONObject(i) ?: continue
                    val uri = obj.optString("uri")
                    // Entries with no usable uri are skipped, since uri is what every lookup and
                    // update matches on.
                    if (uri.isBlank()) continue
                    val tagsArray = obj.optJSONArray("tags")
                    val tags = mutableListOf<String>()
                    if (tagsArray != null) {
                        for (j in 0 until tagsArray.length()) {
                            val t = tagsArray.optString(j).trim()
                            if (t.isNotBlank()) tags.add(t)
                        }
                    }
                    add(PdfHistoryItem(
                        uri = uri,
                        title = obj.optString("title", "Document PDF"),
                        pageCount = obj.optInt("pageCount", 0),
                        lastOpened = obj.optLong("lastOpened", 0L),
                        favorite = obj.optBoolean("favorite", false),
                        category = obj.optString("category", "General").ifBlank { "General" },
                        tags = tags,
                        lastPage = obj.optInt("lastPage", 0).coerceAtLeast(0),
                        cloudStatus = obj.optString("cloudStatus", "local").ifBlank { "local" }
                    ))
                }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun writeItems(items: List<PdfHistoryItem>) {
        val array = JSONArray()
        items.forEach { item ->
            array.put(JSONObject().apply {
                put("uri", item.uri)
                put("title", item.title)
                put("pageCount", item.pageCount)
                put("lastOpened", item.lastOpened)
                put("favorite", item.favorite)
                put("category", item.category)
                put("tags", JSONArray(item.tags))
                put("lastPage", item.lastPage)
                put("cloudStatus", item.cloudStatus)
            })
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the next read, even within the same lock, sees this list.
        prefs.edit().putString("items", array.toString()).apply()
    }
}
