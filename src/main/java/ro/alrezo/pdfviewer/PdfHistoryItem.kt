/*
 * Holds one PDF history entry, keyed by uri, with defaults for its organizing and sync fields.
 */
package ro.alrezo.pdfviewer

data class PdfHistoryItem(
    val uri: String,
    val title: String,
    val pageCount: Int,
    val lastOpened: Long,
    val favorite: Boolean,
    val category: String = "General",
    val tags: List<String> = emptyList(),
    val lastPage: Int = 0,
    val cloudStatus: String = "local"
)
