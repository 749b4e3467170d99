/*
 * Exercises each Editor Pro tool the way a user reaches it. tool launches EditorProActivity with
 * the document's file URI in the "uri" extra, clicks the tool's button and launches the activity
 * the editor started. Tools that write a file are finished through saveTo, which waits for the
 * pending file request and answers it with a new file under tmp. Outputs are then checked with
 * PDFBox directly: page counts, per-page extracted text, image XObject sizes, encryption, form
 * values, and counts of strongly coloured pixels on rendered pages.
 */
package ro.alrezo.pdfviewer

import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import org.apache.pdfbox.cos.COSName
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField
import org.apache.pdfbox.rendering.PDFRenderer
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ro.alrezo.pdfviewer.stubs.Device
import java.io.File

/** Each Editor Pro tool, started from EditorProActivity with the document it holds. */
class EditorTest : AppTest() {
    private inline fun <reified T : android.app.Activity> tool(doc: File, button: Int): T {
        val editor = launch<EditorProActivity>(Intent().putExtra("uri", Uri.fromFile(doc).toString()))
        click(editor, button)
        return launch<T>(shadowOf(editor).nextStartedActivity)
    }
    /**
     * Waits for the open file request before answering it, so the answer is never given too early.
     */
    private fun saveTo(activity: android.app.Activity, name: String): File {
        waitFor { pending(activity) != null }
        return tmp.newFile(name).also { answer(activity, it) }
    }
    /** Pixels of a rendered page that are strongly coloured (not grey). */
    private fun colouredPixels(file: File, page: Int): Int {
        // renderImage without a scale draws at scale 1, so one pixel stands for one PDF point.
        val image = PDDocument.load(file).use { PDFRenderer(it).renderImage(page) }
        return (0 until image.width).sumOf { x -> (0 until image.height).count { y ->
            val c = image.getRGB(x, y); val r = c shr 16 and 255; val g = c shr 8 and 255; val b = c and 255
            // A pixel counts only when its channels differ by more than 120. Pure red (255,0,0)
            // differs by 255 and counts, while black text or any grey (r = g = b) differs by 0 and
            // never does.
            maxOf(r, g, b) - minOf(r, g, b) > 120 } }
    }
    /**
     * Extracts text one page at a time by setting startPage and endPage to the same 1-based index.
     */
    private fun pageTexts(file: File): List<String> = PDDocument.load(file).use { doc ->
        (1..doc.numberOfPages).map { PDFTextStripper().apply { startPage = it; endPage = it }.getText(doc) }
    }

    @Test fun annotateMarksPageOneOnly() {
        val doc = pdf("plan.pdf", "Plan page one", "Plan page two")
        val activity = tool<AnnotatePdfActivity>(doc, R.id.editorAnnotate)
        val view = activity.findViewById<PdfMarkupView>(R.id.markupView)
        fun touch(action: Int, x: Float, y: Float) =
            view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))
        // Draws one stroke from 20% to 80% of the width across the middle of the view, using
        // coordinates derived from its laid-out size.
        touch(MotionEvent.ACTION_DOWN, view.width * 0.2f, view.height * 0.5f)
        touch(MotionEvent.ACTION_MOVE, view.width * 0.6f, view.height * 0.55f)
        touch(MotionEvent.ACTION_UP, view.width * 0.8f, view.height * 0.6f)
        click(activity, R.id.markupText)
        // Searches the dialog's view tree depth first and returns the first EditText, so the input
        // is found by type rather than by id.
        fun find(v: android.view.View): EditText? = v as? EditText ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(dialog().window!!.decorView)!!.setText("Approved")
        confirm()
        click(activity, R.id.markupSave)
        // Pages forward and back four times between clicking save and answering the file request.
        // The marks must still end up on page 1 only.
        repeat(4) { click(activity, R.id.markupNext); click(activity, R.id.markupPrev) }
        val out = saveTo(activity, "plan_signed.pdf")
        waitFor { activity.isFinishing }
        assertEquals(2, pageCount(out))
        // Ink keeps its on-screen size on the larger page bitmap (about 1,400 pixels if it shrank).
        assertTrue(colouredPixels(out, 0) > 5000)
        // Page 2 must render without a single strongly coloured pixel.
        assertEquals(0, colouredPixels(out, 1))
    }

    @Test fun organizeReordersPagesAndRefusesAnEmptySelection() {
        val doc = pdf("three.pdf", "Page ONE", "Page TWO", "Page THREE")
        val activity = tool<OrganizePdfActivity>(doc, R.id.editorOrganize)
        assertEquals("three.pdf • 3 pagini", textOf(activity, R.id.organizeStatus))
        // "3,1" picks page three and then page one, so the output follows that order rather than
        // the source order.
        activity.findViewById<EditText>(R.id.pageSpec).setText("3,1")
        click(activity, R.id.createOrganizedPdf)
        val out = tmp.newFile("organized.pdf")
        answer(activity, out)
        waitForText(activity, R.id.organizeStatus, "PDF creat: 2 pagini.")
        // The text is read back through OcrTextExtractor, whose output the regex expects to open
        // each page with a [Pagina n] header.
        val text = offMain { OcrTextExtractor.extract(app, Uri.fromFile(out)).text }
        assertTrue(text, Regex("(?s)\\[Pagina 1]\nPage THREE.*\\[Pagina 2]\nPage ONE").containsMatchIn(text))

        // Page 7 is past the last of three pages and x is not a number, so no valid page remains.
        // The toast appears once the file is chosen.
        activity.findViewById<EditText>(R.id.pageSpec).setText("7, x")
        click(activity, R.id.createOrganizedPdf)
        answer(activity, tmp.newFile("none.pdf"))
        assertEquals("Nu există pagini valide în selecție.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun splitWritesEachPageToItsOwnPdf() {
        val doc = pdf("book.pdf", "Chapter one", "Chapter two")
        val folder = tmp.newFolder("split")
        val activity = tool<OrganizePdfActivity>(doc, R.id.editorOrganize)
        click(activity, R.id.splitAllPages)
        answer(activity, Device.folder(folder))
        waitForText(activity, R.id.organizeStatus, "Split finalizat: 2 PDF-uri.")
        // Each name is the source name without .pdf, plus _p and a three-digit page number.
        assertEquals(listOf("book_p001.pdf", "book_p002.pdf"), folder.list()!!.sorted())
        assertEquals(listOf(1, 1), folder.listFiles()!!.sorted().map { pageCount(it) })
    }

    @Test fun compressKeepsPagesAsImagesAtTheChosenQuality() {
        val doc = pdf("big.pdf", "First", "Second")
        val activity = tool<CompressPdfActivity>(doc, R.id.editorCompress)
        click(activity, R.id.compressMax)
        click(activity, R.id.compressStart)
        val out = saveTo(activity, "small.pdf")
        waitFor { activity.isFinishing }
        PDDocument.load(out).use { result ->
            assertEquals(2, result.numberOfPages)
            result.pages.forEach { page ->
                val image = page.resources.xObjectNames.map { page.resources.getXObject(it) }.single() as PDImageXObject
                // 612 × 0.9 = 550.8, which toInt truncates to 550 pixels wide. The media box stays
                // 612 points, so the image shrinks but the page does not.
                assertEquals((612 * 0.9f).toInt(), image.width)
                assertEquals(PDRectangle.LETTER.width, page.mediaBox.width)
            }
        }
    }

    @Test fun protectAndUnlockWithPasswordRules() {
        val doc = pdf("secret.pdf", "Top secret")
        val controller = org.robolectric.Robolectric.buildActivity(ProtectPdfActivity::class.java, Intent().putExtra("uri", Uri.fromFile(doc).toString())).setup()
        val activity = controller.get()
        val password = activity.findViewById<EditText>(R.id.securityPassword)
        val confirm = activity.findViewById<EditText>(R.id.securityPasswordConfirm)
        // The two entries match but are only three characters long, so the length rule refuses
        // them.
        password.setText("abc"); confirm.setText("abc"); click(activity, R.id.securityProtect)
        assertEquals("Parola trebuie să aibă minimum 4 caractere.", ShadowToast.getTextOfLatestToast())
        // The password is long enough, but the confirmation differs, so the mismatch rule refuses
        // it.
        password.setText("abcd"); confirm.setText("abce"); click(activity, R.id.securityProtect)
        assertEquals("Parolele nu coincid.", ShadowToast.getTextOfLatestToast())
        confirm.setText("abcd"); click(activity, R.id.securityProtect)
        waitFor { pending(activity) != null }
        // The activity is recreated while the save request is open. The result then goes to the
        // new instance's registry under the original request code, so the request must survive
        // recreation.
        val recreated = controller.recreate().get()
        val locked = tmp.newFile("locked.pdf")
        recreated.activityResultRegistry.dispatchResult(pending(activity)!!.requestCode, android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(locked)))
        waitFor { recreated.isFinishing }
        // AssertionError is not an InvalidPasswordException, so it escapes the catch if the file
        // opens without a password.
        try { PDDocument.load(locked).close(); throw AssertionError("opened without password") } catch (_: InvalidPasswordException) {}
        PDDocument.load(locked, "abcd").use { assertTrue(it.isEncrypted) }

        val unlock = tool<ProtectPdfActivity>(locked, R.id.editorProtect)
        // A wrong password must end in an error status. The right one then yields a decrypted copy
        // that still holds the original text.
        unlock.findViewById<EditText>(R.id.securityPassword).setText("wrong")
        click(unlock, R.id.securityUnlock)
        waitForText(unlock, R.id.securityStatus, "Eroare")
        unlock.findViewById<EditText>(R.id.securityPassword).setText("abcd")
        click(unlock, R.id.securityUnlock)
        val open = saveTo(unlock, "open.pdf")
        waitFor { unlock.isFinishing }
        PDDocument.load(open).use { assertFalse(it.isEncrypted) }
        assertTrue(pdfText(open).contains("Top secret"))
    }

    @Test fun watermarkGoesOnEveryPage() {
        val doc = pdf("memo.pdf", "Memo one", "Memo two")
        val activity = tool<WatermarkPdfActivity>(doc, R.id.editorWatermark)
        click(activity, R.id.watermarkApply)
        assertEquals("Scrie textul filigranului.", ShadowToast.getTextOfLatestToast())
        activity.findViewById<EditText>(R.id.watermarkText).setText("DRAFT")
        click(activity, R.id.watermarkApply)
        val out = saveTo(activity, "memo_filigran.pdf")
        assertEquals("PDF cu filigran salvat.", textOf(activity, R.id.watermarkStatus))
        // The text runs diagonally, so the extractor breaks it across lines.
        assertEquals(listOf(true, true), pageTexts(out).map { it.filterNot(Char::isWhitespace).contains("DRAFT") })
    }

    @Test fun formFillSavesTextAndCheckBox() {
        val form = tmp.root.resolve("form.pdf")
        PDDocument().use { pdf ->
            val page = PDPage().also(pdf::addPage)
            val acro = PDAcroForm(pdf).also { pdf.documentCatalog.acroForm = it }
            // The default resources map Helv to Helvetica, the font that the default appearance
            // /Helv 12 Tf 0 g names, at 12 pt with black fill.
            acro.defaultResources = org.apache.pdfbox.pdmodel.PDResources().apply { put(COSName.getPDFName("Helv"), org.apache.pdfbox.pdmodel.font.PDType1Font.HELVETICA) }
            acro.defaultAppearance = "/Helv 12 Tf 0 g"
            val name = PDTextField(acro).apply { partialName = "name" }
            val agree = PDCheckBox(acro).apply { partialName = "agree" }
            listOf(name, agree).forEachIndexed { i, field ->
                field.widgets[0].apply { rectangle = PDRectangle(50f, 700f - i * 40, 200f, 20f); setPage(page) }
                page.annotations.add(field.widgets[0])
            }
            // The checkbox's on value is read from the non-Off key of its normal appearance, here
            // Yes, so without these states it could not be checked.
            agree.widgets[0].appearance = PDAppearanceDictionary().apply {
                normalAppearance = PDAppearanceEntry(org.apache.pdfbox.cos.COSDictionary().apply {
                    setItem(COSName.getPDFName("Yes"), PDAppearanceStream(pdf)); setItem(COSName.Off, PDAppearanceStream(pdf))
                })
            }
            // The fields are registered in the AcroForm as well as placed as page annotations, so
            // form readers can find them by name.
            acro.fields.addAll(listOf(name, agree))
            pdf.save(form)
        }
        val activity = tool<FormFillActivity>(form, R.id.editorForms)
        // The screen builds one input per field in field order: an EditText for name, then a
        // CheckBox for agree.
        waitForText(activity, R.id.formStatus, "2 câmpuri găsite.")
        val fields = activity.findViewById<LinearLayout>(R.id.formFields)
        (fields.getChildAt(0) as EditText).setText("Ana Pop")
        (fields.getChildAt(1) as CheckBox).isChecked = true
        click(activity, R.id.formSave)
        val out = tmp.newFile("filled.pdf")
        answer(activity, out)
        waitForText(activity, R.id.formStatus, "Formular salvat.")
        PDDocument.load(out).use {
            assertEquals("Ana Pop", it.documentCatalog.acroForm.getField("name").valueAsString)
            assertTrue((it.documentCatalog.acroForm.getField("agree") as PDCheckBox).isChecked)
        }
        val plain = tool<FormFillActivity>(pdf("plain.pdf", "No form"), R.id.editorForms)
        // A PDF without an AcroForm gets the no-fillable-form status instead of an input list.
        waitForText(plain, R.id.formStatus, "Documentul nu are un formular completabil.")
    }
}
