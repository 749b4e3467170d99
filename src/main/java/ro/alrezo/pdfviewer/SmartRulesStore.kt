package ro.alrezo.pdfviewer

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

/**
 * Rules are kept as one JSON array string under "items" in the "smart_rules" preferences file.
 */
class SmartRulesStore(context: Context) {
    private val prefs = context.getSharedPreferences("smart_rules", Context.MODE_PRIVATE)

    /**
     * Unparseable JSON yields an empty list; entries that are not objects or have a blank keyword
     * are skipped.
     */
    fun all(): List<SmartRule> {
        val raw = prefs.getString("items", "[]") ?: "[]"
        return try {
            val array = JSONArray(raw)
            (0 until array.length()).mapNotNull { index ->
                val obj = array.optJSONObject(index) ?: return@mapNotNull null
                val keyword = obj.optString("keyword").trim()
                if (keyword.isBlank()) null else SmartRule(
                    keyword = keyword,
                    category = obj.optString("category", "General").ifBlank { "General" },
                    tag = obj.optString("tag", "").trim(),
                    uploadCloud = obj.optBoolean("cloud", false),
                    matchOcr = obj.optBoolean("matchOcr", false),
                    favorite = obj.optBoolean("favorite", false)
                )
            }
        } catch (e: Exception) { emptyList() }
    }

    /**
     * A re-added keyword moves to the end, and takeLast(40) drops from the front: with 40 rules,
     * adding a new keyword removes the oldest one.
     */
    fun add(rule: SmartRule) {
        // Trim and cap field lengths before storing
        val clean = rule.copy(
            keyword = rule.keyword.trim().take(60),
            category = rule.category.trim().ifBlank { "General" }.take(40),
            tag = rule.tag.trim().take(30)
        )
        // Replace any rule with the same keyword (case-insensitive) and keep only the newest 40
        save((all().filterNot { it.keyword.equals(clean.keyword, ignoreCase = true) } + clean).takeLast(40))
    }

    fun removeAt(index: Int) { val rules = all().toMutableList(); if (index in rules.indices) { rules.removeAt(index); save(rules) } }
    /**
     * The first stored rule that matches wins, so older rules take precedence. This matches on the
     * title even when matchOcr is set.
     */
    fun match(title: String): SmartRule? = all().firstOrNull { title.lowercase().contains(it.keyword.lowercase()) }
    fun matchOcr(text: String): SmartRule? = all().firstOrNull { it.matchOcr && text.lowercase().contains(it.keyword.lowercase()) }
    fun hasOcrRules(): Boolean = all().any { it.matchOcr }

    private fun save(rules: List<SmartRule>) {
        val array = JSONArray()
        rules.forEach { rule -> array.put(JSONObject().apply { put("keyword", rule.keyword); put("category", rule.category); put("tag", rule.tag); put("cloud", rule.uploadCloud); put("matchOcr", rule.matchOcr); put("favorite", rule.favorite) }) }
        // apply() updates the in-memory preferences at once, so the render() that follows add()
        // already sees the change.
        prefs.edit().putString("items", array.toString()).apply()
    }
}
