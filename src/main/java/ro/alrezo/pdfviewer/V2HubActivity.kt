package ro.alrezo.pdfviewer

import android.content.Intent
import android.os.Bundle
import android.widget.TextView

/**
 * Each tile starts one screen with a bare explicit Intent and no extras, so every target must open
 * without any input.
 */
class V2HubActivity : SkinnedActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_v2_hub)
        // The hub is not finished, so Back from any of these screens returns here.
        findViewById<TextView>(R.id.v2Converters).setOnClickListener { startActivity(Intent(this, ConvertersActivity::class.java)) }
        findViewById<TextView>(R.id.v2Assistant).setOnClickListener { startActivity(Intent(this, DocumentAssistantActivity::class.java)) }
        findViewById<TextView>(R.id.v2Redact).setOnClickListener { startActivity(Intent(this, SmartRedactActivity::class.java)) }
        findViewById<TextView>(R.id.v2Reflow).setOnClickListener { startActivity(Intent(this, ReflowReadActivity::class.java)) }
        findViewById<TextView>(R.id.v2Versions).setOnClickListener { startActivity(Intent(this, VersionHistoryActivity::class.java)) }
        findViewById<TextView>(R.id.v2Trash).setOnClickListener { startActivity(Intent(this, RecycleBinActivity::class.java)) }
        findViewById<TextView>(R.id.v2Batch).setOnClickListener { startActivity(Intent(this, BatchActionsActivity::class.java)) }
        findViewById<TextView>(R.id.v2Extraction).setOnClickListener { startActivity(Intent(this, SmartExtractionActivity::class.java)) }
        findViewById<TextView>(R.id.v2Cloud).setOnClickListener { startActivity(Intent(this, CloudSyncActivity::class.java)) }
        findViewById<TextView>(R.id.v2Rules).setOnClickListener { startActivity(Intent(this, SmartRulesActivity::class.java)) }
        findViewById<TextView>(R.id.v2Backup).setOnClickListener { startActivity(Intent(this, BackupRestoreActivity::class.java)) }
    }
}
