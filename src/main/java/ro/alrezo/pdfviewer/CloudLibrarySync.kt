/*
 * Adds PDFs found directly in the configured cloud folder to the local history, marks them synced
 * and applies the smart rule that matches their name. Returns how many were new, or 0 when no
 * folder is set or it cannot be opened.
 */
package ro.alrezo.pdfviewer

import android.content.Context
import androidx.documentfile.provider.DocumentFile

object CloudLibrarySync {
    fun importRemote(context: Context): Int {
        val tree = ScanStoragePrefs.cloudTreeUri(context) ?: return 0
        val root = DocumentFile.fromTreeUri(context, tree) ?: return 0
        val history = PdfHistoryStore(context)
        val rules = SmartRulesStore(context)
        var added = 0
        root.listFiles().filter { it.isFile && ((it.type == "application/pdf") || (it.name?.endsWith(".pdf", true) == true)) }.forEach { doc ->
            val uri = doc.uri.toString()
            // Files already in history are skipped, so repeated imports never add them twice.
            if (history.find(uri) == null) {
                val name = doc.name ?: "cloud.pdf"
                // An unreadable file is still recorded, with 0 pages.
                val pages = runCatching { PdfRenderUtils.pageCount(context, doc.uri) }.getOrDefault(0)
                history.addOrTouch(uri, name, pages)
                history.updateCloudStatus(uri, "synced")
                rules.match(name)?.let { rule ->
                    history.updateMetadata(uri, rule.category, listOf(rule.tag).filter { it.isNotBlank() })
                    // Toggles only when the file is not yet a favourite, since toggling would
                    // otherwise unset it.
                    if (rule.favorite && !history.isFavorite(uri)) history.toggleFavorite(uri)
                }
                added++
            }
        }
        return added
    }
}
