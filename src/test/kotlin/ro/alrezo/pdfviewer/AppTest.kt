package ro.alrezo.pdfviewer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ro.alrezo.pdfviewer.stubs.Device
import java.io.File

/** Shared helper: the device started, PDFs made with PDFBox, pickers answered, worker threads awaited. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val tmp = TemporaryFolder()
    val app: android.app.Application get() = RuntimeEnvironment.getApplication()

    @Before fun startDevice() = Device.start(app)

    /** A PDF with one page per string, each line of it in 24 pt Helvetica. */
    fun pdf(name: String, vararg pages: String): File = tmp.root.resolve(name).also { file ->
        PDDocument().use { doc ->
            pages.forEach { text ->
                val page = PDPage().also(doc::addPage)
                PDPageContentStream(doc, page).use { cs ->
                    cs.beginText(); cs.setFont(PDType1Font.HELVETICA, 24f); cs.setLeading(34f); cs.newLineAtOffset(60f, 700f)
                    text.lines().forEach { cs.showText(it); cs.newLine() }
                    cs.endText()
                }
            }
            doc.save(file)
        }
    }

    fun pdfText(file: File): String = PDDocument.load(file).use { PDFTextStripper().getText(it) }
    fun pageCount(file: File): Int = PDDocument.load(file).use { it.numberOfPages }

    /** Starts the screen; what earlier screens started stays behind, as on a device. */
    inline fun <reified T : Activity> launch(intent: Intent = Intent()): T =
        Robolectric.buildActivity(T::class.java, intent.setClass(app, T::class.java)).setup().get().also { activity ->
            while (shadowOf(activity).nextStartedActivityForResult != null) Unit
        }

    fun click(activity: Activity, id: Int) { activity.findViewById<View>(id).performClick(); idle() }
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The picker or screen waiting for a result; plain starts (requestCode -1) are passed over. */
    fun pending(activity: Activity): org.robolectric.shadows.ShadowActivity.IntentForResult? {
        while (true) {
            val next = shadowOf(activity).peekNextStartedActivityForResult() ?: return null
            if (next.requestCode >= 0) return next
            shadowOf(activity).nextStartedActivityForResult
        }
    }
    fun answer(activity: Activity, result: Intent?, code: Int = Activity.RESULT_OK) {
        val started = pending(activity)!!.also { shadowOf(activity).nextStartedActivityForResult }
        shadowOf(activity).receiveResult(started.intent, code, result)
        idle()
    }
    fun answer(activity: Activity, uri: Uri) = answer(activity, Intent().setData(uri))
    fun answer(activity: Activity, file: File) = answer(activity, Uri.fromFile(file))

    /** Idles the main looper until the condition holds (worker threads post back to it). */
    fun waitFor(seconds: Int = 60, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
    fun waitForText(activity: Activity, id: Int, part: String, seconds: Int = 60) =
        waitFor(seconds) { activity.findViewById<TextView>(id).text.contains(part) }
    /** Runs work that must stay off the main thread (OCR) and gives its result. */
    fun <T> offMain(block: () -> T): T {
        var result: Result<T>? = null
        Thread { result = runCatching(block) }.apply { start(); join() }
        return result!!.getOrThrow()
    }

    /** The dialog shown last: picks a list item, or presses its positive button. */
    fun dialog() = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
    fun chooseItem(index: Int) { dialog().listView.let { it.performItemClick(it, index, index.toLong()) }; idle() }
    fun confirm() { dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick(); idle() }

    fun textOf(activity: Activity, id: Int): String = activity.findViewById<TextView>(id).text.toString()
}

/** Darkest pixel of a bitmap's region: a page with text printed on it has dark pixels. */
fun android.graphics.Bitmap.hasInk(): Boolean {
    val px = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }
    return px.any { android.graphics.Color.red(it) < 80 && android.graphics.Color.alpha(it) > 200 }
}

object PdfHelper {
    /** Each page's width and height in points. */
    fun sizes(file: java.io.File): List<Pair<Float, Float>> =
        org.apache.pdfbox.pdmodel.PDDocument.load(file).use { doc -> doc.pages.map { it.mediaBox.width to it.mediaBox.height } }
}
