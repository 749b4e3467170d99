/*
 * Stores appearance settings in a private SharedPreferences file and turns them into a theme style
 * and colors. save writes every value in one edit: it clamps the font percent to 85–130 and the
 * viewer background to 0–3, and stamps the revision with the current time. The getters clamp
 * again, so out-of-range stored values still come back in range. themeRes resolves the system skin
 * from the current night mode.
 */
package ro.alrezo.pdfviewer

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import android.util.TypedValue

object SkinPrefs {
    const val PREFS = "appearance_v16"
    private const val KEY_SKIN = "skin"
    private const val KEY_FONT = "font_percent"
    private const val KEY_COMPACT = "compact"
    private const val KEY_VIEWER_BG = "viewer_bg"
    /**
     * Holds the time in milliseconds of the last save, and 0 before any save.
     */
    private const val KEY_REVISION = "revision"

    const val SYSTEM = "system"
    const val MIDNIGHT = "midnight"
    const val AMOLED = "amoled"
    const val GRAPHITE = "graphite"
    const val OCEAN = "ocean"
    const val EMERALD = "emerald"
    const val PAPER = "paper"
    const val CLINICAL = "clinical"

    /**
     * skinIds and skinLabels are parallel lists of 8 entries each, matched by index.
     */
    val skinIds = listOf(SYSTEM, MIDNIGHT, AMOLED, GRAPHITE, OCEAN, EMERALD, PAPER, CLINICAL)
    val skinLabels = listOf("Urmează telefonul", "Midnight Pro", "AMOLED Black", "Graphite", "Ocean Blue", "Emerald", "Paper / Office", "Clinical White")
    /**
     * Each index matches a viewerBgMode value 0–3 as handled by viewerBackground.
     */
    val viewerLabels = listOf("După skin", "Alb", "Gri", "Negru")

    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A stored id not in skinIds reaches themeRes unchanged and gets the base theme.
     */
    fun skin(context: Context): String = prefs(context).getString(KEY_SKIN, SYSTEM) ?: SYSTEM
    /**
     * A stored value of 150 reads as 130, which gives a fontScale of 1.3.
     */
    fun fontPercent(context: Context): Int = prefs(context).getInt(KEY_FONT, 100).coerceIn(85, 130)
    fun fontScale(context: Context): Float = fontPercent(context) / 100f
    fun compact(context: Context): Boolean = prefs(context).getBoolean(KEY_COMPACT, false)
    fun viewerBgMode(context: Context): Int = prefs(context).getInt(KEY_VIEWER_BG, 0).coerceIn(0, 3)
    fun revision(context: Context): Long = prefs(context).getLong(KEY_REVISION, 0L)

    fun save(context: Context, skinId: String, fontPercent: Int, compact: Boolean, viewerBg: Int) {
        prefs(context).edit()
            .putString(KEY_SKIN, skinId)
            .putInt(KEY_FONT, fontPercent.coerceIn(85, 130))
            .putBoolean(KEY_COMPACT, compact)
            .putInt(KEY_VIEWER_BG, viewerBg.coerceIn(0, 3))
            .putLong(KEY_REVISION, System.currentTimeMillis())
            .apply()
    }

    fun themeRes(context: Context): Int {
        val skin = skin(context)
        val resolved = if (skin == SYSTEM) {
            // Night mode maps to MIDNIGHT, and any other mode maps to CLINICAL.
            val night = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
            if (night) MIDNIGHT else CLINICAL
        } else skin
        // MIDNIGHT, like any unrecognized id, uses the base theme.
        return when (resolved) {
            AMOLED -> R.style.Theme_PDFViewerPro_Amoled
            GRAPHITE -> R.style.Theme_PDFViewerPro_Graphite
            OCEAN -> R.style.Theme_PDFViewerPro_Ocean
            EMERALD -> R.style.Theme_PDFViewerPro_Emerald
            PAPER -> R.style.Theme_PDFViewerPro_Paper
            CLINICAL -> R.style.Theme_PDFViewerPro_Clinical
            else -> R.style.Theme_PDFViewerPro
        }
    }

    fun color(context: Context, attr: Int): Int {
        val value = TypedValue()
        // Falls back to gray when the current theme does not resolve the attribute.
        return if (context.theme.resolveAttribute(attr, value, true)) value.data else Color.GRAY
    }

    /**
     * Mode 0 uses the appViewerBg attribute of the context's current theme.
     */
    fun viewerBackground(context: Context): Int = when (viewerBgMode(context)) {
        1 -> Color.WHITE
        2 -> Color.rgb(78, 84, 94)
        3 -> Color.BLACK
        else -> color(context, R.attr.appViewerBg)
    }
}
