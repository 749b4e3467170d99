/*
 * Runs three PDF jobs through their activities end to end: merging, OCR search and export to PNG.
 * Each test builds its input with pdf and drives the screen with clicks and answered file or
 * folder requests. It then waits for the status text and checks the output directly, by page
 * count, OCR text, file names or decoded pixels.
 */
package ro.alrezo.pdfviewer

import android.content.ClipData
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import ro.alrezo.pdfviewer.stubs.Device

/** The jobs that run on the stand-ins: rendering and writing PDFs, OCR, a storage folder. */
class HostJobsTest : AppTest() {
    @Test fun mergeTwoPdfsKeepsPagesInOrder() {
        val first = pdf("a.pdf", "Alpha one", "Alpha two")
        val second = pdf("b.pdf", "Bravo three")
        val out = tmp.newFile("merged.pdf")
        val activity = launch<MergePdfActivity>()
        click(activity, R.id.selectMergeFiles)
        // Both files come back in one picker result through ClipData, in the order they must be
        // merged.
        answer(activity, Intent().apply { clipData = ClipData.newRawUri("", Uri.fromFile(first)).apply { addItem(ClipData.Item(Uri.fromFile(second))) } })
        click(activity, R.id.createMergedPdf)
        answer(activity, out)
        waitForText(activity, R.id.mergeStatus, "succes")
        assertEquals(3, pageCount(out))
        // Pages are images now: OCR them back to see the content and the order.
        val text = offMain { OcrTextExtractor.extract(app, Uri.fromFile(out)).text }
        // (?s) lets the dot span page breaks, and the three texts must appear in source order.
        assertTrue(text, Regex("(?s)Alpha one.*Alpha two.*Bravo three").containsMatchIn(text))
    }

    @Test fun ocrSearchFindsTheWordOnItsPage() {
        val doc = pdf("search.pdf", "Nothing here", "Invoice total 450 lei")
        val activity = launch<SearchPdfActivity>(Intent().putExtra("uri", Uri.fromFile(doc).toString()))
        click(activity, R.id.runOcrSearch)
        // With a document chosen but no query, the search refuses to start.
        assertEquals("Selectează PDF-ul și completează textul căutat.", ShadowToast.getTextOfLatestToast())
        activity.findViewById<android.widget.EditText>(R.id.ocrQuery).setText("invoice")
        // The lower-case query must match "Invoice" on page 2, so matching ignores case. Page 1
        // contributes no result.
        click(activity, R.id.runOcrSearch)
        waitForText(activity, R.id.searchPdfStatus, "terminată")
        assertTrue(textOf(activity, R.id.ocrResults).startsWith("Pagina 2\nInvoice total"))
        activity.findViewById<android.widget.EditText>(R.id.ocrQuery).setText("zebra")
        click(activity, R.id.runOcrSearch)
        waitForText(activity, R.id.searchPdfStatus, "niciun rezultat")
        assertEquals("Textul nu a fost găsit.", textOf(activity, R.id.ocrResults))
    }

    @Test fun pdfToImagesWritesOnePngPerPage() {
        val doc = pdf("report.pdf", "Page one text", "Page two text")
        val folder = tmp.newFolder("images")
        val activity = launch<PdfToImagesActivity>()
        click(activity, R.id.selectPdfForImages)
        answer(activity, doc)
        click(activity, R.id.exportPdfImages)
        answer(activity, Device.folder(folder))
        waitForText(activity, R.id.pdfImagesStatus, "terminat")
        // Each name is the source name without .pdf, plus _p and a three-digit page number.
        assertEquals(listOf("report_p001.png", "report_p002.png"), folder.list()!!.sorted())
        // hasInk on the decoded PNG shows that the page content was rendered, not left blank.
        assertTrue(BitmapFactory.decodeFile(folder.resolve("report_p002.png").path).hasInk())
    }
}
