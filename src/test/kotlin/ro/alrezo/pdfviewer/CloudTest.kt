package ro.alrezo.pdfviewer

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import ro.alrezo.pdfviewer.stubs.Device
import java.io.File

/** The cloud folder: uploads by CloudSyncWorker, the queue screen, sync now. */
class CloudTest : AppTest() {
    private lateinit var cloud: File
    private fun cloudOn(policy: String = "keep_both") {
        cloud = tmp.newFolder("cloud")
        ScanStoragePrefs.setCloudEnabled(app, true)
        ScanStoragePrefs.setCloudTree(app, Device.folder(cloud), "cloud")
        ScanStoragePrefs.setCloudConflictPolicy(app, policy)
    }
    /** Batch actions: select the documents, press "Cloud". */
    private fun batchCloud(vararg docs: Uri) {
        val batch = launch<BatchActionsActivity>()
        click(batch, R.id.batchSelect)
        answer(batch, Intent().apply { clipData = ClipData.newRawUri("", docs[0]).apply { docs.drop(1).forEach { addItem(ClipData.Item(it)) } } })
        click(batch, R.id.batchCloud)
    }
    /** Until the sync work has run (finished, or waiting to retry) and left this many failed items queued. */
    private fun waitForQueue(left: Int) = waitFor {
        val queue = CloudQueueStore(app).all()
        queue.size == left && queue.all { it.attempts > 0 } && androidx.work.WorkManager.getInstance(app).getWorkInfosForUniqueWork("pdfviewer_cloud_sync").get()
            .all { it.state.isFinished || it.runAttemptCount > 0 && it.state == androidx.work.WorkInfo.State.ENQUEUED }
    }

    @Test fun workerUploadsWithEachConflictPolicyAndKeepsFailures() {
        cloudOn()
        val report = pdf("report.pdf", "Quarterly report")
        val uri = Uri.fromFile(report)
        PdfHistoryStore(app).addOrTouch(uri.toString(), "report.pdf", 1)
        SmartRulesStore(app).add(SmartRule("report", "Rapoarte", "", uploadCloud = true))
        click(launch<SmartInboxActivity>(), R.id.inboxAutoOrganize)
        waitForQueue(0)
        assertEquals("synced", PdfHistoryStore(app).find(uri.toString())!!.cloudStatus)
        batchCloud(uri); waitForQueue(0)
        assertEquals(listOf("report.pdf", "report_2.pdf"), cloud.list()!!.sorted())

        ScanStoragePrefs.setCloudConflictPolicy(app, "skip")
        batchCloud(uri); waitForQueue(0)
        assertEquals(2, cloud.list()!!.size)
        ScanStoragePrefs.setCloudConflictPolicy(app, "overwrite")
        pdf("report.pdf", "Quarterly report", "Corrected")
        batchCloud(uri); waitForQueue(0)
        assertArrayEquals(report.readBytes(), cloud.resolve("report.pdf").readBytes())

        batchCloud(Uri.fromFile(tmp.root.resolve("gone.pdf")))
        waitForQueue(1)
        val failed = CloudQueueStore(app).all().single()
        assertEquals(1, failed.attempts)
        assertTrue(failed.lastError, failed.lastError.isNotBlank())
    }

    @Test fun queueScreenListsRetriesRemovesAndClears() {
        val queue = CloudQueueStore(app)
        queue.add("file:///docs/a.pdf", "a.pdf"); queue.updateError("file:///docs/a.pdf", "Folder indisponibil")
        queue.add("file:///docs/b.pdf", "b.pdf")
        val activity = launch<CloudQueueActivity>()
        val rows = { activity.findViewById<LinearLayout>(R.id.cloudQueueContainer).let { c -> (0 until c.childCount).map { (c.getChildAt(it) as TextView).text.toString() } } }
        assertEquals(listOf("☁  a.pdf\nÎncercări: 1\nFolder indisponibil", "☁  b.pdf\nÎncercări: 0"), rows())
        click(activity, R.id.cloudQueueRetry)
        assertEquals("Sincronizarea a fost programată.", ShadowToast.getTextOfLatestToast())
        assertEquals(1, androidx.work.WorkManager.getInstance(app).getWorkInfosForUniqueWork("pdfviewer_cloud_sync").get().size)
        activity.findViewById<LinearLayout>(R.id.cloudQueueContainer).getChildAt(0).performLongClick(); idle()
        assertEquals(listOf("b.pdf"), queue.all().map { it.name })
        click(activity, R.id.cloudQueueClear); confirm()
        assertEquals(listOf("Nu există documente în așteptare pentru Cloud."), rows())
    }

    @Test fun syncNowAsksForAFolderThenUploadsAndImportsOnce() {
        val sync = launch<CloudSyncActivity>()
        click(sync, R.id.cloudSyncNow)
        assertEquals("Configurează mai întâi folderul Cloud.", ShadowToast.getTextOfLatestToast())
        cloudOn()
        pdf("invoice_march.pdf", "Invoice").copyTo(cloud.resolve("invoice_march.pdf"))
        SmartRulesStore(app).add(SmartRule("invoice", "Facturi", "martie", uploadCloud = false, favorite = true))
        click(sync, R.id.cloudSyncNow)
        waitFor { ShadowToast.getTextOfLatestToast().startsWith("Cloud Sync: 1 documente noi") }
        assertEquals(1, androidx.work.WorkManager.getInstance(app).getWorkInfosForUniqueWork("pdfviewer_cloud_sync").get().size)
        val imported = PdfHistoryStore(app).all().single()
        assertEquals(listOf("invoice_march.pdf", "Facturi", "martie", "synced"), listOf(imported.title, imported.category, imported.tags.single(), imported.cloudStatus))
        assertTrue(imported.favorite)
        click(sync, R.id.cloudSyncNow)
        waitFor { ShadowToast.getTextOfLatestToast().startsWith("Cloud Sync: 0 documente noi") }
        assertEquals(1, PdfHistoryStore(app).all().size)
    }
}
