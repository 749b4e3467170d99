/*
 * Shows the cloud sync status screen and starts a manual sync. refresh() rebuilds the status text
 * from the upload queue size and the stored cloud settings. syncNow() queues the upload worker,
 * imports remote documents on a background thread, then refreshes on the UI thread.
 */
package ro.alrezo.pdfviewer

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast

import kotlin.concurrent.thread

class CloudSyncActivity : SkinnedActivity() {
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cloud_sync)
        status = findViewById(R.id.cloudSyncStatus)
        refresh()
        findViewById<TextView>(R.id.cloudSyncNow).setOnClickListener { syncNow() }
        findViewById<TextView>(R.id.cloudOpenSettings).setOnClickListener {
            startActivity(Intent(this, ScanStorageSettingsActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshes when the screen returns, such as from settings, so a changed folder or policy
        // is shown. The guard skips this if the view was never bound.
        if (::status.isInitialized) refresh()
    }

    private fun refresh() {
        val queue = CloudQueueStore(this).all().size
        // Any policy value other than skip or overwrite is shown as keep both.
        val policy = when (ScanStoragePrefs.cloudConflictPolicy(this)) {
            "skip" -> "sari peste"
            "overwrite" -> "înlocuiește"
            else -> "păstrează ambele"
        }
        status.text = "Folder Cloud: ${ScanStoragePrefs.cloudLabel(this)}\n" +
                "Upload-uri în așteptare: $queue\n" +
                "Conflicte: $policy\n" +
                "Sync: upload queue + import documente noi din folderul Cloud"
    }

    private fun syncNow() {
        // Without a configured cloud folder, nothing is enqueued or imported.
        if (ScanStoragePrefs.cloudTreeUri(this) == null) {
            Toast.makeText(this, "Configurează mai întâi folderul Cloud.", Toast.LENGTH_LONG).show()
            return
        }
        status.text = "Sincronizare în curs…"
        CloudSyncWorker.enqueue(this)
        thread {
            // A failed import is reported as 0 imported documents instead of ending the thread
            // with an exception.
            val imported = runCatching { CloudLibrarySync.importRemote(this) }.getOrDefault(0)
            // Views and toasts are updated back on the UI thread.
            runOnUiThread {
                refresh()
                Toast.makeText(this, "Cloud Sync: $imported documente noi importate. Upload-urile locale au fost trimise în coadă.", Toast.LENGTH_LONG).show()
            }
        }
    }
}
