/*
 * Shows library documents that still need attention and can organize them automatically with smart
 * rules. The list is rebuilt from `PdfHistoryStore` by `render`, which runs on create, on every
 * resume and after auto-organizing. `autoOrganize` matches each recent entry's title against
 * `SmartRulesStore`. It hands every match to `applyRule`, which rewrites category and tags, may
 * mark the entry as a favorite and may queue it for cloud upload. Tapping a row opens that
 * document in `MainActivity`.
 */
package ro.alrezo.pdfviewer

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

class SmartInboxActivity : SkinnedActivity() {
    private lateinit var store: PdfHistoryStore
    private lateinit var list: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_smart_inbox)
        store = PdfHistoryStore(this)
        list = findViewById(R.id.inboxList)
        findViewById<TextView>(R.id.inboxAutoOrganize).setOnClickListener { autoOrganize() }
        render()
    }

    override fun onResume() {
        super.onResume()
        // Re-renders so that changes made in other screens show up here; the guard skips rendering
        // when `list` was never assigned.
        if (::list.isInitialized) render()
    }

    private fun autoOrganize() {
        val rules = SmartRulesStore(this)
        var changed = 0
        // Entries whose title matches no rule are skipped. `changed` counts every applied rule,
        // even when the stored values were already the same.
        store.recent().forEach { item ->
            val rule = rules.match(item.title) ?: return@forEach
            applyRule(this, store, item, rule)
            changed++
        }
        Toast.makeText(this, "Organizare automată: $changed documente actualizate.", Toast.LENGTH_LONG).show()
        render()
    }

    companion object {
        /** Applies a matched rule to one library entry; MainActivity uses it for OCR rules too. */
        fun applyRule(context: Context, store: PdfHistoryStore, item: PdfHistoryItem, rule: SmartRule) {
            // For example, tags [a, b] plus rule tag "b" stay [a, b]; a blank rule tag is dropped.
            val tags = (item.tags + rule.tag).filter { it.isNotBlank() }.distinct()
            store.updateMetadata(item.uri, rule.category, tags)
            // The toggle runs only for a non-favorite, so a rule can add a favorite but never
            // remove one.
            if (rule.favorite && !store.isFavorite(item.uri)) store.toggleFavorite(item.uri)
            // The entry is queued and marked "queued" before the worker is scheduled, so the
            // worker can find it.
            if (rule.uploadCloud && ScanStoragePrefs.cloudEnabled(context) && item.cloudStatus != "synced") {
                CloudQueueStore(context).add(item.uri, item.title)
                store.updateCloudStatus(item.uri, "queued")
                CloudSyncWorker.enqueue(context)
            }
        }
    }

    private fun render() {
        // Clearing first keeps repeated renders from stacking duplicate rows.
        list.removeAllViews()
        // Documents still uncategorized, untagged or waiting for cloud upload
        val pending = store.recent().filter { it.category == "General" || it.tags.isEmpty() || it.cloudStatus == "queued" }
        if (pending.isEmpty()) {
            list.addView(TextView(this).apply {
                text = "Inbox-ul este curat. Documentele sunt deja organizate."
                setTextColor(SkinPrefs.color(context, R.attr.appMuted))
                gravity = android.view.Gravity.CENTER
                setPadding(12, 48, 12, 48)
            })
            return
        }
        pending.forEach { item ->
            list.addView(TextView(this).apply {
                // For example, "Invoice" followed on the next line by "General • fără tag-uri •
                // queued".
                text = "${item.title}\n${item.category} • ${if (item.tags.isEmpty()) "fără tag-uri" else item.tags.joinToString(", ")} • ${item.cloudStatus}"
                setTextColor(SkinPrefs.color(context, R.attr.appText))
                textSize = 14f
                setPadding(16, 15, 16, 15)
                background = getDrawable(R.drawable.list_item)
                // The document is opened as an ACTION_VIEW intent for a PDF, with the read
                // permission passed along to `MainActivity`.
                setOnClickListener {
                    startActivity(Intent(this@SmartInboxActivity, MainActivity::class.java).apply {
                        action = Intent.ACTION_VIEW
                        setDataAndType(Uri.parse(item.uri), "application/pdf")
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    })
                }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).also { it.bottomMargin = 10 })
        }
    }
}
