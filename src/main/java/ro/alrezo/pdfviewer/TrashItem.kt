package ro.alrezo.pdfviewer

/**
 * As a data class, equality and hashCode compare all five fields.
 */
data class TrashItem(val id: String, val title: String, val addedAt: Long, val path: String, val originalUri: String)
