package ro.alrezo.pdfviewer

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri

/**
 * Where scans are saved and the cloud folder copy, in the "scan_storage_prefs" file. The folder
 * grants and their names live under "tree_uri" keys, which the backup leaves out, so a name never
 * outlives its grant.
 */
object ScanStoragePrefs {
    private const val PREFS = "scan_storage_prefs"
    private const val KEY_LOCAL_TREE = "local_tree_uri"
    private const val KEY_LOCAL_LABEL = "local_tree_uri_label"
    private const val KEY_CLOUD_ENABLED = "cloud_enabled"
    private const val KEY_CLOUD_TREE = "cloud_tree_uri"
    private const val KEY_CLOUD_LABEL = "cloud_tree_uri_label"
    private const val KEY_CLOUD_POLICY = "cloud_conflict_policy"
    private const val KEY_CLOUD_WIFI = "cloud_wifi_only"
    const val DEFAULT_LOCAL_LABEL = "Telefon / Download / PDF SCAN"

    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun localTreeUri(context: Context): Uri? = prefs(context).getString(KEY_LOCAL_TREE, null)?.let(Uri::parse)
    fun localLabel(context: Context): String = prefs(context).getString(KEY_LOCAL_LABEL, null) ?: DEFAULT_LOCAL_LABEL
    /** A null uri goes back to the default Download/PDF SCAN folder. */
    fun setLocalTree(context: Context, uri: Uri?, label: String) {
        prefs(context).edit().apply { if (uri == null) remove(KEY_LOCAL_TREE).remove(KEY_LOCAL_LABEL) else putString(KEY_LOCAL_TREE, uri.toString()).putString(KEY_LOCAL_LABEL, label) }.apply()
    }

    fun cloudEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_CLOUD_ENABLED, false)
    fun setCloudEnabled(context: Context, enabled: Boolean) = prefs(context).edit().putBoolean(KEY_CLOUD_ENABLED, enabled).apply()
    fun cloudTreeUri(context: Context): Uri? = prefs(context).getString(KEY_CLOUD_TREE, null)?.let(Uri::parse)
    fun cloudLabel(context: Context): String = prefs(context).getString(KEY_CLOUD_LABEL, null) ?: "neconfigurat"
    fun setCloudTree(context: Context, uri: Uri, label: String) = prefs(context).edit().putString(KEY_CLOUD_TREE, uri.toString()).putString(KEY_CLOUD_LABEL, label).apply()
    fun cloudConflictPolicy(context: Context): String = prefs(context).getString(KEY_CLOUD_POLICY, "keep_both") ?: "keep_both"
    fun setCloudConflictPolicy(context: Context, policy: String) = prefs(context).edit().putString(KEY_CLOUD_POLICY, policy).apply()
    fun cloudWifiOnly(context: Context): Boolean = prefs(context).getBoolean(KEY_CLOUD_WIFI, false)
    fun setCloudWifiOnly(context: Context, wifiOnly: Boolean) = prefs(context).edit().putBoolean(KEY_CLOUD_WIFI, wifiOnly).apply()
}
