/*
 * Finds byte-identical documents among the history entries. A tap on the scan button clears the
 * list, then a background thread hashes each entry's content with SHA-256 and groups the entries
 * by hash. Only hashes shared by two or more entries form a duplicate group. The results go back
 * to the UI thread, which shows a count line and either one card per group or a centered message
 * when none are found.
 */
package ro.alrezo.pdfviewer

import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import java.security.MessageDigest

class DuplicateFinderActivity : SkinnedActivity() {

    /**
     * Shows progress first, then the number of checked documents and duplicate groups.
     */
    private lateinit var status: TextView
    /**
     * Container that receives one TextView per duplicate group, or the single empty-result
     * message.
     */
    private lateinit var list: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_duplicate_finder)
        status = findViewById(R.id.duplicateStatus)
        list = findViewById(R.id.duplicateList)

        findViewById<TextView>(R.id.runDuplicateScan)
            .setOnClickListener { scan() }
    }

    private fun scan() {
        status.text = "Se verifică documentele…"
        list.removeAllViews()

        // Hashing reads whole files, so it runs off the main thread, and every view update goes
        // through runOnUiThread.
        Thread {
            val items = PdfHistoryStore(this).recent()

            // Only documents that could be read and hashed are counted as checked
            val hashed = items
                .mapNotNull { item ->
                    runCatching {
                        val uri = Uri.parse(item.uri)

                        sha256(uri) to item
                    }.getOrNull()
                }

            // groupBy keeps groups in first-appearance order. For example, hashes A, B, A give one
            // group holding the first and third entries, and B is dropped as a single.
            val duplicates = hashed
                .groupBy { it.first }
                .values
                .mapNotNull { group ->
                    group
                        .map { it.second }
                        .takeIf { it.size > 1 }
                }

            runOnUiThread {
                // A scan started again meanwhile also posts here, so each result replaces the list.
                list.removeAllViews()
                status.text =
                    "${hashed.size} documente verificate • ${duplicates.size} grupuri duplicate"

                if (duplicates.isEmpty()) {
                    list.addView(
                        TextView(this).apply {
                            text = "Nu au fost găsite duplicate identice."
                            setTextColor(
                                SkinPrefs.color(
                                    this@DuplicateFinderActivity,
                                    R.attr.appMuted
                                )
                            )
                            gravity = Gravity.CENTER
                            setPadding(12, 40, 12, 40)
                        }
                    )
                }

                duplicates.forEachIndexed { index, docs ->
                    list.addView(
                        TextView(this).apply {
                            // Groups are numbered from 1, and each title goes on its own bulleted
                            // line.
                            text = "Grup ${index + 1}\n" +
                                docs.joinToString("\n") {
                                    "• ${it.title}"
                                }

                            setTextColor(
                                SkinPrefs.color(
                                    this@DuplicateFinderActivity,
                                    R.attr.appText
                                )
                            )

                            // Padding and margin values are raw pixels, not dp.
                            setPadding(16, 14, 16, 14)
                            background = getDrawable(R.drawable.list_item)

                            layoutParams =
                                LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                                ).apply {
                                    bottomMargin = 10
                                }
                        }
                    )
                }
            }
        }.start()
    }

    private fun sha256(uri: Uri): String {
        val digest = MessageDigest.getInstance("SHA-256")

        // A null stream fails requireNotNull, and the caller's runCatching turns that into a
        // skipped entry.
        requireNotNull(contentResolver.openInputStream(uri)).use { input ->
            val buffer = ByteArray(32 * 1024)

            var read: Int

            while (true) {
                read = input.read(buffer)

                // read() returns -1 at the end of the stream, and a 0 result also stops the loop.
                if (read <= 0) break

                digest.update(buffer, 0, read)
            }
        }

        // Each of the 32 digest bytes becomes two lowercase hex digits, 64 characters in all.
        return digest.digest()
            .joinToString(separator = "") {
                "%02x".format(it)
            }
    }
}
