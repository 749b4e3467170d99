/*
 * Classifies a text by the first matching keyword group, then collects recognisable fields with
 * regular expressions into an insertion-ordered map from Romanian labels to values. Each field
 * holds up to 12 distinct trimmed matches joined by newlines, or an empty string when nothing
 * matches.
 */
package ro.alrezo.pdfviewer

object SmartDataExtractor {
    fun extract(text:String):LinkedHashMap<String,String>{
        // distinct runs before take, so the result is the first 12 unique values in order of
        // appearance.
        fun all(regex:Regex):String = regex.findAll(text).map{it.value.trim()}.distinct().take(12).joinToString("\n")
        // Branch order settles overlaps: a text mentioning both an invoice and a contract becomes
        // Factură.
        val type = when {
            Regex("(?i)factur[aă]|invoice").containsMatchIn(text) -> "Factură"
            Regex("(?i)chitan[tț][aă]|receipt|bon fiscal").containsMatchIn(text) -> "Chitanță"
            Regex("(?i)contract|acord|agreement").containsMatchIn(text) -> "Contract"
            Regex("(?i)analiz[eă]|medical|pacient|diagnostic|re[tț]et[aă]").containsMatchIn(text) -> "Medical"
            Regex("(?i)itp|rca|rovignet|talon|vehicul").containsMatchIn(text) -> "Auto"
            else -> "Document"
        }
        return linkedMapOf(
            "Tip document" to type,
            "CUI/CIF" to all(Regex("(?i)\\b(?:RO\\s*)?\\d{6,10}\\b")),
            // A Romanian IBAN has 20 characters after "RO" and its check digits, printed whole or in groups of four.
            "IBAN" to all(Regex("(?i)\\bRO\\d{2}(?:\\s?[A-Z0-9]{4}){5}\\b")),
            "Email" to all(Regex("[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}",RegexOption.IGNORE_CASE)),
            "Telefon" to all(Regex("(?<!\\d)(?:\\+40|0040|0)\\s?[237]\\d(?:[ .-]?\\d){7}(?!\\d)")),
            "Date" to all(Regex("\\b(?:0?[1-9]|[12]\\d|3[01])[./-](?:0?[1-9]|1[0-2])[./-](?:19|20)\\d{2}\\b")),
            "Sume" to all(Regex("(?i)\\b\\d{1,3}(?:[ .]\\d{3})*(?:[,\\.]\\d{2})?\\s*(?:lei|ron|eur|€|usd|\\$)(?!\\w)")),
            "Numere document" to all(Regex("(?i)\\b(?:nr\\.?|num[aă]r|invoice no\\.?|factura nr\\.?)\\s*[:#-]?\\s*[A-Z0-9./-]{2,30}"))
        )
    }
}
