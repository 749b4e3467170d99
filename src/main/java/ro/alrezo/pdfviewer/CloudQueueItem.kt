/*
 * Holds one pending cloud upload: its URI, name, time queued and retry state.
 */
package ro.alrezo.pdfviewer

data class CloudQueueItem(
    val uri: String,
    val name: String,
    val addedAt: Long,
    val attempts: Int = 0,
    val lastError: String = ""
)
