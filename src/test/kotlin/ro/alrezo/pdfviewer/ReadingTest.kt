/*
 * Covers ReflowReadActivity and ReadPdfActivity. reflow opens a two-page story in reflow mode and
 * waits for its ready status. The first test then checks page headers, text-size limits and their
 * saved preference, search highlighting, copying and loading new documents. The second test starts
 * reading aloud from the reflow screen and drives Robolectric's TextToSpeech shadow by hand.
 */
package ro.alrezo.pdfviewer

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.speech.tts.TextToSpeech
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

/** Reflow reading and reading aloud. */
class ReadingTest : AppTest() {
    private fun reflow(): ReflowReadActivity {
        val doc = pdf("story.pdf", "Once upon a time", "The time has come")
        return launch<ReflowReadActivity>(Intent().putExtra("uri", Uri.fromFile(doc).toString())).also {
            waitForText(it, R.id.reflowStatus, "Mod Reflow pregătit. 2 pagini.")
        }
    }

    @Test fun reflowShowsPagesResizesFindsAndCopies() {
        val activity = reflow()
        val text = activity.findViewById<TextView>(R.id.reflowText)
        assertTrue(text.text.toString(), Regex("(?s)PAGINA 1 ─+\\s+Once upon a time.*PAGINA 2 ─+\\s+The time has come").containsMatchIn(text.text))
        // Twenty clicks each way reach the 30sp upper limit and the 14sp lower limit. The last
        // size is stored in reflow_prefs under text_size.
        repeat(20) { click(activity, R.id.reflowLarger) }
        assertEquals("Text 30sp", textOf(activity, R.id.reflowStatus))
        repeat(20) { click(activity, R.id.reflowSmaller) }
        assertEquals("Text 14sp", textOf(activity, R.id.reflowStatus))
        assertEquals(14f, app.getSharedPreferences("reflow_prefs", 0).getFloat("text_size", 0f))
        // "TIME" matches "time" once on each page, and each hit gets its own BackgroundColorSpan.
        activity.findViewById<EditText>(R.id.reflowSearch).setText("TIME")
        click(activity, R.id.reflowFind)
        assertEquals("2 rezultate pentru „TIME”.", textOf(activity, R.id.reflowStatus))
        assertEquals(2, (text.text as Spanned).getSpans(0, text.length(), BackgroundColorSpan::class.java).size)
        click(activity, R.id.reflowCopy)
        val clip = (app.getSystemService(ClipboardManager::class.java)).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip.contains("Once upon a time") && clip.contains("The time has come"))
        // Two selections come in quick succession: the three-page document first, then the
        // one-page note.
        click(activity, R.id.reflowSelect); answer(activity, pdf("long.pdf", "First tale", "Second tale", "Third tale"))
        click(activity, R.id.reflowSelect); answer(activity, pdf("short.pdf", "Short note"))
        // Waits until no thread runs code from ReflowReadActivity or its nested and lambda
        // classes, which share its name as a prefix, so both loads have ended.
        waitFor { Thread.getAllStackTraces().keys.none { t -> t.stackTrace.any { it.className.startsWith(ReflowReadActivity::class.java.name) } } }
        // The later selection wins, so the status reports the one-page note.
        assertEquals("Mod Reflow pregătit. 1 pagini.", textOf(activity, R.id.reflowStatus))
    }

    @Test fun readAloudSpeaksTheTextAndStops() {
        val source = reflow()
        click(source, R.id.reflowTts)
        val activity = launch<ReadPdfActivity>(shadowOf(source).nextStartedActivity)
        waitForText(activity, R.id.readStatus, "Text pregătit")
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Romanian is marked available before onInit is called by hand with SUCCESS.
        ShadowTextToSpeech.addLanguageAvailability(Locale("ro", "RO"))
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        click(activity, R.id.readPlay)
        assertEquals("Citesc documentul…", textOf(activity, R.id.readStatus))
        val spoken = tts.spokenTextList.joinToString(" ")
        // Both pages are spoken, but the [Pagina n] markers are not.
        assertTrue(spoken, spoken.contains("Once upon a time") && spoken.contains("The time has come") && !spoken.contains("[Pagina"))
        click(activity, R.id.readStop)
        assertTrue(tts.isStopped)
    }
}
