/*
 * Immutable record of a document version's id, source, title, timestamp, path and size.
 */
package ro.alrezo.pdfviewer

data class DocumentVersion(
    val id: String,
    val sourceUri: String,
    val title: String,
    val createdAt: Long,
    val path: String,
    val size: Long
)
