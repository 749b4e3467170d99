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
    /** The runs of the app's one unique sync work. */
    private fun syncWork() = androidx.work.WorkManager.getInstance(app).getWorkInfosForUniqueWork("pdfviewer_cloud_sync").get()
    /** Until the sync work has run (finished, or waiting to retry) and left this many failed items queued. */
    private fun waitForQueue(left: Int) = waitFor {
        val queue = CloudQueueStore(app).all()
        queue.size == left && queue.all { it.attempts > 0 } && syncWork()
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
        assertEquals(1, syncWork().size)
        activity.findViewById<LinearLayout>(R.id.cloudQueueContainer).getChildAt(0).performLongClick(); idle()
        assertEquals(listOf("b.pdf"), queue.all().map { it.name })
        click(activity, R.id.cloudQueueClear); confirm()
        assertEquals(listOf("Nu există documente în așteptare pentru Cloud."), rows())
    }

    @Test fun syncNowAsksForAFolderThenUploadsAndImportsOnce() {
        val sync = launch<CloudSyncActivity>()
        click(sync, R.id.cloudSyncNow)
        assertEquals("Configurează mai întâi folderul Cloud.", ShadowToast.getTextOfLatestToast())
        val notes = Uri.fromFile(pdf("travel_notes.pdf", "Notes"))
        launch<MainActivity>(Intent(Intent.ACTION_VIEW, notes))
        batchCloud(notes)
        waitFor { syncWork().all { it.state.isFinished } }
        cloudOn()
        pdf("invoice_march.pdf", "Invoice").copyTo(cloud.resolve("invoice_march.pdf"))
        SmartRulesStore(app).add(SmartRule("invoice", "Facturi", "martie", uploadCloud = false, favorite = true))
        click(sync, R.id.cloudSyncNow)
        waitFor { ShadowToast.getTextOfLatestToast().startsWith("Cloud Sync: ") }
        waitForQueue(0)
        assertEquals(1, syncWork().size)
        assertEquals("synced", PdfHistoryStore(app).find(notes.toString())!!.cloudStatus)
        val imported = PdfHistoryStore(app).all().single { it.title == "invoice_march.pdf" }
        assertEquals(listOf("Facturi", "martie", "synced"), listOf(imported.category, imported.tags.single(), imported.cloudStatus))
        assertTrue(imported.favorite)
        val toasts = ShadowToast.shownToastCount()
        click(sync, R.id.cloudSyncNow)
        waitFor { ShadowToast.shownToastCount() > toasts }
        assertEquals(1, PdfHistoryStore(app).all().count { it.title == "invoice_march.pdf" })
        // Two writers at once, each with its own store, as the worker and a screen: neither loses the other's changes.
        val docs = (1..40).map { "file:///docs/$it.pdf" }.onEach { PdfHistoryStore(app).addOrTouch(it, "doc.pdf", 1) }
        listOf(Thread { docs.forEach { PdfHistoryStore(app).updateCloudStatus(it, "synced") } }, Thread { docs.forEach { PdfHistoryStore(app).toggleFavorite(it) } }).onEach { it.start() }.forEach { it.join() }
        assertTrue(docs.map { PdfHistoryStore(app).find(it)!! }.all { it.cloudStatus == "synced" && it.favorite })
    }
}
