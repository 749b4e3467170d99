/*
 * Checks the viewer and the library in MainActivity. It covers opening a file through an
 * ACTION_VIEW intent, paging, resuming at a stored page and following a document assistant's jump.
 * It also covers favourite ordering and filtering, and smart rules. The tests both seed and read
 * PdfHistoryStore, so each one ties the labels on screen to stored values.
 */
package ro.alrezo.pdfviewer

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {
    private fun view(file: java.io.File) = Intent(Intent.ACTION_VIEW, Uri.fromFile(file))
    /**
     * Every library row is expected to be a TextView whose first line is the title, with a star
     * prefix for favourites.
     */
    private fun rows(activity: MainActivity) = activity.findViewById<LinearLayout>(R.id.mainLibraryList).let { list -> (0 until list.childCount).map { (list.getChildAt(it) as TextView) } }

    @Test fun opensAPdfAndPagesThroughIt() {
        val doc = pdf("two.pdf", "First page", "Second page")
        val activity = launch<MainActivity>(view(doc))
        assertEquals("1 / 2", textOf(activity, R.id.mainPageLabel))
        val image = activity.findViewById<ImageView>(R.id.mainPageImage)
        assertTrue((image.drawable as BitmapDrawable).bitmap.hasInk())
        click(activity, R.id.mainNext)
        assertEquals("2 / 2", textOf(activity, R.id.mainPageLabel))
        click(activity, R.id.mainNext)
        // Next on the last page leaves the viewer there instead of wrapping.
        assertEquals("2 / 2", textOf(activity, R.id.mainPageLabel))
        // lastPage is zero-based: viewing 2 / 2 stores 1.
        assertEquals(1, PdfHistoryStore(app).find(Uri.fromFile(doc).toString())!!.lastPage)
        assertEquals("two.pdf", textOf(activity, R.id.mainDocTitle))
    }

    @Test fun reopensAtStoredPageAndAssistantJumpOpensItsPage() {
        val doc = pdf("contract.pdf", "General terms of service apply.", "The payment deadline is the tenth of March.", "Signatures follow below here.")
        PdfHistoryStore(app).addOrTouch(Uri.fromFile(doc).toString(), "contract.pdf", 3)
        // A stored index of 2 on a three-page document reopens at 3 / 3, the same zero-based
        // mapping.
        PdfHistoryStore(app).updateLastPage(Uri.fromFile(doc).toString(), 2)
        val library = launch<MainActivity>()
        rows(library).first().performClick(); idle()
        assertEquals("3 / 3", textOf(library, R.id.mainPageLabel))

        val assistant = launch<DocumentAssistantActivity>(Intent().putExtra("uri", Uri.fromFile(doc).toString()))
        assistant.findViewById<EditText>(R.id.assistantQuestion).setText("payment deadline")
        click(assistant, R.id.assistantAsk)
        // The assistant finds the question words on page 2 and labels its jump button with that
        // page.
        waitForText(assistant, R.id.assistantJump, "Du-mă la pagina 2")
        click(assistant, R.id.assistantJump)
        val jump = shadowOf(assistant).nextStartedActivity
        val viewer = launch<MainActivity>(jump)
        assertEquals("2 / 3", textOf(viewer, R.id.mainPageLabel))
    }

    @Test fun libraryListsFavouritesFirstAndClearKeepsThem() {
        val store = PdfHistoryStore(app)
        // Entries are added 5 ms apart, so old, fav and new become recent in that order.
        listOf("old.pdf", "fav.pdf", "new.pdf").forEach { store.addOrTouch("file:///docs/$it", it, 1); Thread.sleep(5) }
        val activity = launch<MainActivity>()
        rows(activity).first { it.text.startsWith("fav.pdf") }.performLongClick(); idle()
        chooseItem(0)
        // Favourites come first, then the remaining entries newest first.
        assertEquals(listOf("★ fav.pdf", "new.pdf", "old.pdf"), rows(activity).map { it.text.lines().first() })
        click(activity, R.id.mainShowFavorites)
        assertEquals(listOf("★ fav.pdf"), rows(activity).map { it.text.lines().first() })
        click(activity, R.id.mainShowAll)
        // Clearing recents leaves the favourite in place.
        click(activity, R.id.mainClearRecents)
        assertEquals(listOf("★ fav.pdf"), rows(activity).map { it.text.lines().first() })
        assertTrue(rows(activity).first().text.contains("General • fără tag-uri • local"))
    }

    @Test fun ocrRuleAppliesWhenTheTitleDoesNotMatch() {
        SmartRulesStore(app).add(SmartRule("fiscal", "Facturi", "plata", uploadCloud = false, matchOcr = true, favorite = true))
        val doc = pdf("scan_0001.pdf", "FISCAL INVOICE 2024")
        launch<MainActivity>(view(doc))
        val uri = Uri.fromFile(doc).toString()
        // The rule is applied in the background, so the test waits for the category to change.
        waitFor { PdfHistoryStore(app).find(uri)!!.category == "Facturi" }
        val item = PdfHistoryStore(app).find(uri)!!
        assertEquals(listOf("plata"), item.tags)
        assertTrue(item.favorite)
        // The title alone matches no rule. The category, tag and favourite flag therefore came
        // from matching "fiscal" against the page text "FISCAL INVOICE 2024".
        assertFalse(SmartRulesStore(app).match("scan_0001.pdf") != null)
    }
}
