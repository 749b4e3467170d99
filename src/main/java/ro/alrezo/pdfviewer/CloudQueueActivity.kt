/*
 * Lists pending items from CloudQueueStore and lets the user reschedule the sync worker, empty the
 * queue after confirming, or long-press an item to drop it. Every change calls render, which
 * rebuilds the whole list from the store.
 */
package ro.alrezo.pdfviewer

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog

class CloudQueueActivity : SkinnedActivity() {
    private val store by lazy { CloudQueueStore(this) }
    private lateinit var container: LinearLayout
    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); setContentView(R.layout.activity_cloud_queue); container=findViewById(R.id.cloudQueueContainer)
        // Only schedules the worker; the list is not refreshed here, so it shows the old state
        // until the next render.
        findViewById<TextView>(R.id.cloudQueueRetry).setOnClickListener { CloudSyncWorker.enqueue(this); Toast.makeText(this,"Sincronizarea a fost programată.",Toast.LENGTH_SHORT).show() }
        findViewById<TextView>(R.id.cloudQueueClear).setOnClickListener { AlertDialog.Builder(this).setTitle("Goliți coada?").setMessage("PDF-urile locale nu vor fi șterse.").setNegativeButton("Anulează",null).setPositiveButton("Golește"){_,_->store.clear();render()}.show() }
        render()
    }
    /**
     * When the queue is empty it shows a centred placeholder and returns.
     */
    private fun render(){ container.removeAllViews(); val items=store.all(); if(items.isEmpty()){container.addView(TextView(this).apply{text="Nu există documente în așteptare pentru Cloud.";setTextColor(SkinPrefs.color(this@CloudQueueActivity,R.attr.appMuted));textSize=15f;gravity=android.view.Gravity.CENTER;setPadding(20,50,20,50)});return}
        // Each row shows the name and attempt count, plus the last error only when it is not
        // blank; a long-press removes the item by URI and redraws.
        items.forEach{ item->container.addView(TextView(this).apply{text="☁  ${item.name}\nÎncercări: ${item.attempts}${if(item.lastError.isNotBlank())"\n${item.lastError}" else ""}";setTextColor(SkinPrefs.color(this@CloudQueueActivity,R.attr.appText));textSize=14f;setPadding(18,18,18,18);background=getDrawable(R.drawable.list_item);setOnLongClickListener{store.remove(item.uri);render();true}}) }
    }
}
