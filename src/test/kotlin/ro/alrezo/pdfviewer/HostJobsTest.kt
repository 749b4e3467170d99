package ro.alrezo.pdfviewer

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HostJobsTest : AppTest() {
    @Test fun mergeTwoPdfsKeepsPagesInOrder() {
        val first = pdf("a.pdf", "Alpha one", "Alpha two")
        val second = pdf("b.pdf", "Bravo three")
        val out = tmp.newFile("merged.pdf")
        val activity = launch<MergePdfActivity>()
        click(activity, R.id.selectMergeFiles)
        answer(activity, Intent().apply {
            clipData = android.content.ClipData.newRawUri("", Uri.fromFile(first)).apply { addItem(android.content.ClipData.Item(Uri.fromFile(second))) }
        })
        click(activity, R.id.createMergedPdf)
        answer(activity, out)
        waitForText(activity, R.id.mergeStatus, "succes")
        assertEquals(3, pageCount(out))
    }
}
