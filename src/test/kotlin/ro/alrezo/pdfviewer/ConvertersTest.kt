/*
 * Drives the converter screens end to end through the UI, answering each file request with a file
 * under tmp and then inspecting what was written. Each test reaches its converter from
 * ConvertersActivity: it clicks a converter button and launches the activity the hub started.
 * Input documents are built on the spot: docx writes a minimal Word archive, and image paints a
 * labelled PNG. Word and image results are read back as PDF text and page sizes. PDF exports share
 * one hub flow in export and are read back as DOCX XML or plain text.
 */
package ro.alrezo.pdfviewer

import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ro.alrezo.pdfviewer.stubs.Device
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

class ConvertersTest : AppTest() {
    /** Opens the converter that ConvertersActivity starts from the given button. */
    private inline fun <reified T : android.app.Activity> fromHub(button: Int): T {
        val hub = launch<ConvertersActivity>()
        click(hub, button)
        // The converter is not built from a fresh intent: the hub's next started intent is
        // replayed, so the converter receives the extras and component the hub set.
        return launch<T>(shadowOf(hub).nextStartedActivity)
    }

    /**
     * Writes a .docx into tmp holding one paragraph per argument.
     */
    private fun docx(name: String, vararg paragraphs: String): File = tmp.root.resolve(name).also { file ->
        ZipOutputStream(file.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("word/document.xml"))
            // Each tab closes the current text element, inserts a tab element and opens a new one.
            // For example, "Your order\tshipped today." becomes <w:t>Your
            // order</w:t><w:tab/><w:t>shipped today.</w:t>, which is why the test checks the two
            // halves separately.
            val body = paragraphs.joinToString("") { p -> "<w:p><w:r><w:t>${p.replace("\t", "</w:t><w:tab/><w:t>")}</w:t></w:r></w:p>" }
            // Only word/document.xml is written, with no other package parts, so the converter
            // must accept an archive holding just this entry.
            zip.write("<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"><w:body>$body</w:body></w:document>".toByteArray())
        }
    }

    /**
     * Writes a width×height PNG into tmp that shows label.
     */
    private fun image(name: String, width: Int, height: Int, label: String): File = tmp.root.resolve(name).also { file ->
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // The background is white and the text uses Paint's default black at baseline y 120, so
        // the picture has visible ink.
        Canvas(bitmap).apply { drawColor(Color.WHITE); drawText(label, 40f, 120f, Paint().apply { textSize = 60f }) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test fun wordToPdfKeepsParagraphsAndRefusesOtherFiles() {
        val activity = fromHub<WordToPdfActivity>(R.id.converterWordPdf)
        click(activity, R.id.wordChoose)
        answer(activity, docx("letter.docx", "Dear customer,", "Your order\tshipped today."))
        // Conversion runs in the background. The status must reach the ready text before the
        // output file is supplied, and only after that does it change to the saved message.
        waitForText(activity, R.id.wordStatus, "Conversie gata")
        val out = tmp.newFile("letter.pdf")
        answer(activity, out)
        assertEquals("PDF salvat.", textOf(activity, R.id.wordStatus))
        val text = pdfText(out)
        assertTrue(text, text.contains("Dear customer,") && text.contains("Your order") && text.contains("shipped today."))

        click(activity, R.id.wordChoose)
        // A plain-text file must end in the Word-format error instead of a PDF.
        answer(activity, tmp.newFile("notes.txt").apply { writeText("plain text") })
        waitForText(activity, R.id.wordStatus, "Eroare")
        assertEquals("Eroare: Fișierul nu este un document Word (.docx)", textOf(activity, R.id.wordStatus))
    }

    @Test fun imagesToPdfCropsRotatesAndSavesWhereTheSettingsSay() {
        val scans = tmp.newFolder("scans"); val cloud = tmp.newFolder("cloud")
        // A local folder and a cloud folder are both configured, with cloud upload on, so one save
        // must put a file in each.
        ScanStoragePrefs.setLocalTree(app, Device.folder(scans), "scans")
        ScanStoragePrefs.setCloudTree(app, Device.folder(cloud), "cloud")
        ScanStoragePrefs.setCloudEnabled(app, true)
        val activity = fromHub<ImagesToPdfActivity>(R.id.converterImagesPdf)
        click(activity, R.id.imagesChoose)
        val first = Uri.fromFile(image("one.png", 600, 800, "ONE")); val second = Uri.fromFile(image("two.png", 600, 800, "TWO"))
        // Both images arrive in one result through ClipData, the way a multi-select picker returns
        // them.
        answer(activity, Intent().apply { clipData = ClipData.newRawUri("", first).apply { addItem(ClipData.Item(second)) } })
        // The picker result makes the activity start the crop screen for a result. The crop screen
        // is built from that exact intent, so it receives the page list the activity sent.
        val cropIntent = shadowOf(activity).nextStartedActivityForResult.intent
        val crop = Robolectric.buildActivity(ScanCropActivity::class.java, cropIntent).setup().get()
        click(crop, R.id.cropRotate)
        // The crop is the left half in normalised coordinates, set after the rotation.
        crop.findViewById<CropImageView>(R.id.cropImage).setCropNormalized(RectF(0f, 0f, 0.5f, 1f))
        click(crop, R.id.cropNext)
        click(crop, R.id.cropDone)
        waitFor { crop.isFinishing }
        // The crop screen was built apart from the caller, so its result code and intent are
        // delivered to the caller through receiveResult.
        shadowOf(activity).receiveResult(cropIntent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        waitForText(activity, R.id.imagesStatus, "PDF salvat")
        val saved = scans.listFiles()!!.single()
        PdfHelper.sizes(saved).let { sizes ->
            assertEquals(2, sizes.size)
            // Rotating the 600×800 image gives 800×600, and its left half is 400×600, so width <
            // height. Rotation without the crop would leave 800×600 and fail this check.
            assertTrue("rotated then cut in half: portrait", sizes[0].first < sizes[0].second)
        }
        // The cloud copy is compared with the local file by byte length only.
        assertEquals(saved.readBytes().size, cloud.listFiles()!!.single().readBytes().size)
        assertEquals(saved.name, PdfHistoryStore(app).all().single().title)
        assertTrue(textOf(activity, R.id.imagesStatus).contains("Copie salvată în cloud."))
        click(activity, R.id.imagesOpen)
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        // broken.png is created empty, so it cannot decode as an image.
        val broken = Robolectric.buildActivity(ScanCropActivity::class.java, Intent().putStringArrayListExtra(ScanCropActivity.EXTRA_PAGE_URIS,
            arrayListOf(first.toString(), Uri.fromFile(tmp.newFile("broken.png")).toString()))).setup().get()
        click(broken, R.id.cropNext)
        // Moving onto the undecodable page still updates the label to 2 / 2 and enables Prev. The
        // drawable stays a BitmapDrawable, but its bitmap is null.
        assertEquals(listOf("Pagina 2 / 2", "true", "null"), listOf(textOf(broken, R.id.cropPageLabel), "${broken.findViewById<android.view.View>(R.id.cropPrev).isEnabled}", "${(broken.findViewById<CropImageView>(R.id.cropImage).drawable as android.graphics.drawable.BitmapDrawable).bitmap}"))
    }

    /** Runs PDF → Word or TXT from the hub as a user does; gives the saved file. */
    private fun export(button: Int, name: String): File {
        // The file name notes.pdf itself is expected at the start of the DOCX output, ahead of the
        // page text.
        val doc = pdf("notes.pdf", "Meeting notes", "Budget approved")
        val hub = launch<ConvertersActivity>()
        click(hub, R.id.converterPdfWord)
        // The hub asks for the source PDF first and only then launches ExportPdfActivity, so the
        // format button is clicked on that second screen.
        answer(hub, doc)
        val activity = launch<ExportPdfActivity>(shadowOf(hub).nextStartedActivity)
        click(activity, button)
        // The output file is supplied only once pending reports a request for the activity.
        waitFor { pending(activity) != null }
        return tmp.newFile(name).also { answer(activity, it) }
    }

    @Test fun pdfToWordHoldsTheTextOfEachPage() {
        val out = export(R.id.exportDocxButton, "notes.docx")
        val xml = ZipFile(out).use { zip -> zip.getInputStream(zip.getEntry("word/document.xml")).readBytes().decodeToString() }
        // (?s) lets the dot cross newlines. The match requires the file name, the page-one text, a
        // page-break element and the page-two text, in that order.
        assertTrue(xml, Regex("(?s)notes\\.pdf.*Meeting notes.*w:type=\"page\".*Budget approved").containsMatchIn(xml))
    }

    @Test fun pdfToTxtHoldsPageMarkersAndText() {
        val text = export(R.id.exportTxtButton, "notes.txt").readText()
        // Each page gets its own ===== Pagina n ===== marker line, and the page text starts on the
        // next line.
        assertTrue(text, Regex("(?s)===== Pagina 1 =====\nMeeting notes.*===== Pagina 2 =====\nBudget approved").containsMatchIn(text))
    }
}
