/*
 * Covers version history and the recycle bin through their screens, and checks the state behind
 * them with DocumentVersionStore, PdfHistoryStore and RecycleBinStore. Both tests click list rows
 * with row, pick a menu entry by index with chooseItem and accept follow-up dialogs with confirm.
 * What each index does is shown by the assertion after it.
 */
package ro.alrezo.pdfviewer

import android.content.Intent
import android.net.Uri
import android.widget.LinearLayout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Version history and the recycle bin. */
class HistoryTest : AppTest() {
    private fun row(activity: android.app.Activity, list: Int, index: Int) {
        activity.findViewById<LinearLayout>(list).getChildAt(index).performClick(); idle()
    }

    @Test fun versionsAreCreatedListedRestoredAndDeleted() {
        val doc = pdf("doc.pdf", "Version one")
        val first = doc.readBytes()
        val activity = launch<VersionHistoryActivity>(Intent().putExtra("uri", Uri.fromFile(doc).toString()))
        click(activity, R.id.versionCreate)
        // Keeps the two creations apart in time. store.all() then lists the newer two-page version
        // first.
        Thread.sleep(5)
        // Rewrites doc.pdf in place with two pages.
        pdf("doc.pdf", "Version two", "More")
        click(activity, R.id.versionCreate)
        val store = DocumentVersionStore(app)
        assertEquals(2, activity.findViewById<LinearLayout>(R.id.versionList).childCount)
        assertEquals(listOf(2, 1), store.all().map { pageCount(store.file(it)) })

        // Row 1 is the older one-page version, and restoring it writes its bytes back over
        // doc.pdf.
        row(activity, R.id.versionList, 1); chooseItem(1)
        assertEquals("Versiunea a fost restaurată.", textOf(activity, R.id.versionStatus))
        assertArrayEquals(first, doc.readBytes())

        row(activity, R.id.versionList, 0); chooseItem(0)
        val viewer = launch<MainActivity>(shadowOf(activity).nextStartedActivity)
        // Entry 0 opens the newest version in the viewer, which shows page 1 of its 2 pages.
        assertEquals("1 / 2", textOf(viewer, R.id.mainPageLabel))

        row(activity, R.id.versionList, 0); chooseItem(2); confirm()
        assertEquals(listOf(1), store.all().map { pageCount(store.file(it)) })
        // One version remains before the loop creates 120 more, yet the folder must end with
        // exactly 120 files.
        repeat(120) { Thread.sleep(2); click(activity, R.id.versionCreate) }
        assertEquals(120, app.filesDir.resolve("pdf_versions").list()!!.size)
    }

    @Test fun recycleBinTakesDocumentsAndRestoresDeletesAndEmpties() {
        val docs = listOf("a.pdf", "b.pdf", "c.pdf").map { pdf(it, "Document $it") }
        docs.forEach { PdfHistoryStore(app).addOrTouch(Uri.fromFile(it).toString(), it.name, 1) }
        val main = launch<MainActivity>()
        // Each pass long-clicks whatever row is now first and picks entry 1, which moves it to the
        // bin, so three passes empty the library.
        repeat(3) { main.findViewById<LinearLayout>(R.id.mainLibraryList).getChildAt(0).performLongClick(); idle(); chooseItem(1) }
        assertTrue(PdfHistoryStore(app).all().isEmpty())

        val bin = launch<RecycleBinActivity>()
        val titles = { RecycleBinStore(app).all().map { it.title } }
        // Only the set of titles is checked, not their order in the bin.
        assertEquals(listOf("c.pdf", "b.pdf", "a.pdf").sorted(), titles().sorted())
        // Assumes bin row 0 is the first entry returned by RecycleBinStore.all().
        val restoring = titles()[0]
        row(bin, R.id.trashList, 0); chooseItem(0)
        val out = tmp.newFile("restored.pdf")
        answer(bin, out)
        assertArrayEquals(docs.single { it.name == restoring }.readBytes(), out.readBytes())
        // Restoring writes the bytes to the chosen file and adds it to history under the new URI,
        // keeping the old title.
        assertEquals(restoring, PdfHistoryStore(app).find(Uri.fromFile(out).toString())!!.title)
        row(bin, R.id.trashList, 0); chooseItem(1); confirm()
        assertEquals(1, titles().size)
        click(bin, R.id.trashEmpty); confirm()
        assertTrue(titles().isEmpty())
        assertEquals("Coșul a fost golit.", textOf(bin, R.id.trashStatus))
    }
}
