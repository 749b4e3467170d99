/*
 * Copies each queued local PDF into a user-chosen document tree as a background WorkManager job
 * and records the outcome of each item. The companion's enqueue schedules one unique job with a
 * network constraint. doWork checks the cloud settings and the tree, then passes every
 * CloudQueueStore item to copyUri, which applies the conflict policy and writes the bytes. Each
 * item that succeeds is removed from the queue and marked synced in PdfHistoryStore; each failure
 * keeps its queue entry with an error message and is marked queued.
 */
package ro.alrezo.pdfviewer

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CloudSyncWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // When cloud sync is turned off the job reports success, so WorkManager does not schedule
        // it again.
        if (!ScanStoragePrefs.cloudEnabled(applicationContext)) return@withContext Result.success()
        // A missing or unusable tree returns retry rather than failure, so WorkManager runs the
        // job again later once the folder may be available.
        val treeUri = ScanStoragePrefs.cloudTreeUri(applicationContext) ?: return@withContext Result.retry()
        val tree = DocumentFile.fromTreeUri(applicationContext, treeUri) ?: return@withContext Result.retry()
        if (!tree.exists() || !tree.isDirectory || !tree.canWrite()) return@withContext Result.retry()

        val queue = CloudQueueStore(applicationContext)
        val store = PdfHistoryStore(applicationContext)
        // Set by any failing item; one failure does not stop the loop, so the remaining items are
        // still tried.
        var failed = false
        queue.all().forEach { item ->
            runCatching {
                val source = Uri.parse(item.uri)
                copyUri(tree, source, item.name)
            }.onSuccess {
                queue.remove(item.uri)
                store.updateCloudStatus(item.uri, "synced")
            }.onFailure { error ->
                failed = true
                queue.updateError(item.uri, error.message ?: "Eroare Cloud")
                store.updateCloudStatus(item.uri, "queued")
            }
        }
        // The queue is read again here, so retry is only requested when a failure happened and
        // items are still left to sync.
        if (failed && queue.all().isNotEmpty()) Result.retry() else Result.success()
    }

    private fun copyUri(tree: DocumentFile, source: Uri, desiredName: String) {
        val existing = tree.findFile(desiredName)
        val policy = ScanStoragePrefs.cloudConflictPolicy(applicationContext)
        // With the skip policy the method returns normally, so doWork removes the item and marks
        // it synced even though nothing was copied.
        if (existing != null && policy == "skip") return
        if (existing != null && policy == "overwrite" && !existing.delete()) error("Nu pot înlocui fișierul existent din Cloud")

        // Only keep_both picks a fresh name; for example, if scan.pdf exists it becomes
        // scan_2.pdf.
        val fileName = if (policy == "keep_both") uniqueName(tree, desiredName) else desiredName
        val target = tree.createFile("application/pdf", fileName) ?: error("Nu pot crea fișierul în Cloud")
        try {
            applicationContext.contentResolver.openInputStream(source).use { input ->
                if (input == null) error("Fișierul local nu mai poate fi citit")
                applicationContext.contentResolver.openOutputStream(target.uri, "w").use { output ->
                    if (output == null) error("Folderul Cloud nu permite scrierea")
                    input.copyTo(output)
                }
            }
        } catch (failure: Exception) {
            // Drop the partially written target before rethrowing
            runCatching { target.delete() }
            // Rethrowing lets doWork's runCatching record the error for this item.
            throw failure
        }
    }

    private fun uniqueName(tree: DocumentFile, desiredName: String): String {
        if (tree.findFile(desiredName) == null) return desiredName
        val base = desiredName.removeSuffix(".pdf")
        // Tries base_2.pdf through base_999.pdf; each probe is a separate findFile lookup on the
        // tree.
        for (i in 2..999) {
            val candidate = "${base}_$i.pdf"
            if (tree.findFile(candidate) == null) return candidate
        }
        // If all 998 numbered names are taken, the current millisecond time is used as the suffix.
        return "${base}_${System.currentTimeMillis()}.pdf"
    }

    companion object {
        fun enqueue(context: Context) {
            // The Wi-Fi-only setting maps to an unmetered network, and otherwise any connection is
            // enough.
            val type = if (ScanStoragePrefs.cloudWifiOnly(context)) NetworkType.UNMETERED else NetworkType.CONNECTED
            val request = OneTimeWorkRequest.Builder(CloudSyncWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(type).build())
                .build()
            // KEEP means that calling this while a sync job is already pending or running adds no
            // second job.
            WorkManager.getInstance(context).enqueueUniqueWork("pdfviewer_cloud_sync", ExistingWorkPolicy.KEEP, request)
        }
    }
}
