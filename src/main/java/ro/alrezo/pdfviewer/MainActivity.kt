package ro.alrezo.pdfviewer

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog

/** Launcher: the library of recent documents, the one-page-at-a-time viewer and the way to every tool. */
class MainActivity : SkinnedActivity() {
    companion object {
        const val EXTRA_URI = "uri"
        const val EXTRA_OPEN_PAGE = "open_page"

        /** The provider's display name, else the last path segment; VersionHistoryActivity names its snapshots with it. */
        fun displayName(context: Context, uri: Uri): String = runCatching {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null }
        }.getOrNull() ?: uri.lastPathSegment ?: "Document PDF"
    }

    private lateinit var history: PdfHistoryStore
    private lateinit var viewerPanel: View
    private lateinit var docTitle: TextView
    private lateinit var pageImage: ImageView
    private lateinit var pageLabel: TextView
    private lateinit var libraryList: LinearLayout
    private var documentUri: Uri? = null
    private var pfd: ParcelFileDescriptor? = null
    private var renderer: PdfRenderer? = null
    private var pageBitmap: Bitmap? = null
    private var pageIndex = 0
    private var favoritesOnly = false

    private val picker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // Providers without persistable grants throw; the document still opens for this session.
            runCatching { contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
            openDocument(uri, null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        history = PdfHistoryStore(this)
        viewerPanel = findViewById(R.id.mainViewerPanel)
        docTitle = findViewById(R.id.mainDocTitle)
        pageImage = findViewById(R.id.mainPageImage)
        pageLabel = findViewById(R.id.mainPageLabel)
        libraryList = findViewById(R.id.mainLibraryList)
        findViewById<TextView>(R.id.mainOpen).setOnClickListener { picker.launch(arrayOf("application/pdf")) }
        findViewById<TextView>(R.id.mainPrev).setOnClickListener { if (pageIndex > 0) showPage(pageIndex - 1) }
        findViewById<TextView>(R.id.mainNext).setOnClickListener { if (pageIndex < (renderer?.pageCount ?: 0) - 1) showPage(pageIndex + 1) }
        findViewById<TextView>(R.id.mainCloseDoc).setOnClickListener { closeDocument() }
        findViewById<TextView>(R.id.mainShowAll).setOnClickListener { favoritesOnly = false; renderLibrary() }
        findViewById<TextView>(R.id.mainShowFavorites).setOnClickListener { favoritesOnly = true; renderLibrary() }
        findViewById<TextView>(R.id.mainClearRecents).setOnClickListener { history.clearRecentsKeepFavorites(); renderLibrary() }
        // Screens that take no document.
        mapOf(
            R.id.mainNavHub to V2HubActivity::class.java, R.id.mainNavMerge to MergePdfActivity::class.java,
            R.id.mainNavInbox to SmartInboxActivity::class.java, R.id.mainNavAppearance to AppearanceActivity::class.java,
            R.id.mainNavLock to AppLockSettingsActivity::class.java, R.id.mainNavVault to VaultActivity::class.java,
            R.id.mainNavDuplicates to DuplicateFinderActivity::class.java, R.id.mainNavCloudQueue to CloudQueueActivity::class.java
        ).forEach { (id, cls) -> findViewById<TextView>(id).setOnClickListener { startActivity(Intent(this, cls)) } }
        // Tools that read the open document from the "uri" extra.
        mapOf(
            R.id.mainNavEditor to EditorProActivity::class.java, R.id.mainNavSearch to SearchPdfActivity::class.java,
            R.id.mainNavSearchable to SearchablePdfActivity::class.java, R.id.mainToolAssistant to DocumentAssistantActivity::class.java,
            R.id.mainToolRedact to SmartRedactActivity::class.java, R.id.mainToolReflow to ReflowReadActivity::class.java,
            R.id.mainToolExtraction to SmartExtractionActivity::class.java, R.id.mainToolImages to PdfToImagesActivity::class.java,
            R.id.mainToolVersions to VersionHistoryActivity::class.java
        ).forEach { (id, cls) ->
            findViewById<TextView>(id).setOnClickListener {
                val intent = Intent(this, cls)
                documentUri?.let { intent.putExtra(EXTRA_URI, it.toString()).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }
                startActivity(intent)
            }
        }
        handleIntent(intent)
        renderLibrary()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Other screens change categories, favourites and cloud status.
        if (::libraryList.isInitialized) renderLibrary()
    }

    private fun handleIntent(intent: Intent) {
        if (intent.action != Intent.ACTION_VIEW) return
        val uri = intent.data ?: return
        openDocument(uri, intent.getIntExtra(EXTRA_OPEN_PAGE, -1).takeIf { it >= 0 })
    }

    /** Opens at [page] when given, else at the page where the document was last left. */
    private fun openDocument(uri: Uri, page: Int?) {
        closeDocument()
        val count = try {
            val descriptor = contentResolver.openFileDescriptor(uri, "r") ?: error("Fișierul nu poate fi deschis")
            pfd = descriptor
            PdfRenderer(descriptor).also { renderer = it }.pageCount
        } catch (e: Exception) {
            closeDocument()
            Toast.makeText(this, "Nu pot deschide PDF-ul: ${e.message}", Toast.LENGTH_LONG).show()
            return
        }
        documentUri = uri
        val title = displayName(this, uri)
        val stored = history.find(uri.toString())?.lastPage ?: 0
        // The vault's own files (the FileProvider's "vault" path) are shown but never recorded in the library.
        if (uri.authority != "$packageName.fileprovider" || uri.pathSegments.firstOrNull() != "vault") history.addOrTouch(uri.toString(), title, count)
        docTitle.text = title
        viewerPanel.visibility = View.VISIBLE
        showPage((page ?: stored).coerceIn(0, (count - 1).coerceAtLeast(0)))
        applyOcrRules(uri, title)
        renderLibrary()
    }

    private fun showPage(index: Int) {
        val current = renderer ?: return
        val uri = documentUri ?: return
        if (current.pageCount == 0) return
        val page = current.openPage(index)
        val bitmap = try { PdfRenderUtils.renderPage(page) } finally { page.close() }
        pageImage.setImageBitmap(bitmap)
        pageBitmap?.recycle()
        pageBitmap = bitmap
        pageImage.setBackgroundColor(SkinPrefs.viewerBackground(this))
        pageIndex = index
        pageLabel.text = "${index + 1} / ${current.pageCount}"
        history.updateLastPage(uri.toString(), index)
    }

    private fun closeDocument() {
        runCatching { renderer?.close() }
        runCatching { pfd?.close() }
        renderer = null; pfd = null; documentUri = null
        if (::viewerPanel.isInitialized) {
            viewerPanel.visibility = View.GONE
            pageImage.setImageDrawable(null)
        }
        pageBitmap?.recycle()
        pageBitmap = null
    }

    /** A title rule is left to the inbox; OCR rules run here when no rule matches the title. */
    private fun applyOcrRules(uri: Uri, title: String) {
        val rules = SmartRulesStore(this)
        if (rules.match(title) != null || !rules.hasOcrRules()) return
        Thread {
            val rule = runCatching { rules.matchOcr(OcrTextExtractor.extract(this, uri).text) }.getOrNull()
            runOnUiThread {
                val item = history.find(uri.toString())
                if (rule != null && item != null) {
                    SmartInboxActivity.applyRule(this, history, item, rule)
                    Toast.makeText(this, "Regula „${rule.keyword}” a fost aplicată.", Toast.LENGTH_SHORT).show()
                    renderLibrary()
                }
            }
        }.start()
    }

    private fun renderLibrary() {
        libraryList.removeAllViews()
        val items = if (favoritesOnly) history.favorites() else history.all()
        if (items.isEmpty()) {
            libraryList.addView(TextView(this).apply {
                text = if (favoritesOnly) "Nu ai documente favorite." else "Niciun document recent. Deschide un PDF."
                setTextColor(SkinPrefs.color(this@MainActivity, R.attr.appMuted))
                setPadding(12, 40, 12, 40)
            })
            return
        }
        val compact = SkinPrefs.compact(this)
        val pad = if (compact) 8 else 18
        items.forEach { item ->
            libraryList.addView(TextView(this).apply {
                val tags = if (item.tags.isEmpty()) "fără tag-uri" else item.tags.joinToString(", ")
                text = "${if (item.favorite) "★ " else ""}${item.title}\n${item.category} • $tags • ${item.cloudStatus}"
                setTextColor(SkinPrefs.color(this@MainActivity, R.attr.appText))
                textSize = if (compact) 13f else 15f
                setPadding(pad, pad, pad, pad)
                background = getDrawable(R.drawable.list_item)
                setOnClickListener { openDocument(Uri.parse(item.uri), null) }
                setOnLongClickListener { showItemActions(item); true }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).also { it.bottomMargin = if (compact) 4 else 10 })
        }
    }

    private fun showItemActions(item: PdfHistoryItem) {
        val favorite = if (item.favorite) "Scoate din favorite" else "Adaugă la favorite"
        AlertDialog.Builder(this).setTitle(item.title).setItems(arrayOf(favorite, "Mută în coșul de reciclare")) { _, which ->
            if (which == 0) history.toggleFavorite(item.uri) else moveToRecycleBin(item)
            renderLibrary()
        }.show()
    }

    private fun moveToRecycleBin(item: PdfHistoryItem) {
        val uri = Uri.parse(item.uri)
        runCatching { RecycleBinStore(this).add(uri, item.title) }.onFailure {
            Toast.makeText(this, "Nu pot muta documentul: ${it.message}", Toast.LENGTH_LONG).show()
            return
        }
        if (documentUri == uri) closeDocument()
        // The copy stays in the bin even when the provider refuses to delete the original.
        runCatching { if (DocumentsContract.isDocumentUri(this, uri)) DocumentsContract.deleteDocument(contentResolver, uri) else contentResolver.delete(uri, null, null) }
        history.remove(item.uri)
        Toast.makeText(this, "Documentul a fost mutat în coșul de reciclare.", Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        closeDocument()
        // Closing the app ends the unlock session, so the next start asks again.
        if (isFinishing) resetUnlockSession()
        super.onDestroy()
    }
}
