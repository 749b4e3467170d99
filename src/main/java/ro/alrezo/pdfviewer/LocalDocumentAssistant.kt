/*
 * Splits extracted document text into pages at "[Pagina N]" marker lines, then builds summaries,
 * deadline hints and answers to questions by plain word matching. All matching goes through norm
 * and words, which lowercase text, strip diacritics and keep tokens of three or more characters
 * that are not in the stop list. Summaries rank sentences by how often their tokens occur in the
 * whole text, and answers rank passages by how many question tokens they contain. insights also
 * takes labelled fields from SmartDataExtractor.extract. The object holds no mutable state.
 */
package ro.alrezo.pdfviewer

import java.text.Normalizer
import java.util.Locale

object LocalDocumentAssistant {
    private data class PageChunk(val page: Int, val text: String)

    private val stop = setOf(
        "si", "sau", "de", "la", "cu", "in", "pe", "pentru", "din", "un", "o", "ale", "al", "a", "ai", "este", "sunt", "fost",
        "fi", "se", "ca", "care", "mai", "prin", "the", "and", "for", "with", "from", "this", "that", "are", "was", "have", "has"
    )

    /**
     * NFD splits accented letters into a base letter plus combining marks, and the marks are then
     * removed, so "ș" becomes "s" and matches the diacritic-free stop words and the [a-z0-9] split
     * in words.
     */
    private fun norm(s: String): String {
        return Normalizer.normalize(s.lowercase(Locale.getDefault()), Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
    }

    private fun words(s: String): List<String> =
        norm(s).split(Regex("[^a-z0-9]+")).filter { it.length >= 3 && it !in stop }

    /**
     * Each chunk runs from the end of its marker line to the start of the next marker, so any text
     * before the first marker is dropped. A number too large for Int falls back to the chunk's
     * position plus one.
     */
    private fun pageChunks(text: String): List<PageChunk> {
        val regex = Regex("(?m)^\\[Pagina (\\d+)]\\s*$")
        val matches = regex.findAll(text).toList()
        if (matches.isEmpty()) return listOf(PageChunk(1, text))
        return matches.mapIndexed { index, match ->
            val start = match.range.last + 1
            val end = if (index + 1 < matches.size) matches[index + 1].range.first else text.length
            PageChunk(match.groupValues[1].toIntOrNull() ?: index + 1, text.substring(start, end).trim())
        }
    }

    fun summarize(text: String, maxSentences: Int = 7): String {
        val cleaned = text.replace(Regex("\\[Pagina \\d+]"), " ").replace(Regex("\\s+"), " ").trim()
        if (cleaned.isBlank()) return "Nu a fost recunoscut suficient text pentru rezumat."

        val sentences = cleaned.split(Regex("(?<=[.!?])\\s+|\\n+"))
            .map { it.trim() }
            .filter { it.length >= 25 }
        // If no sentence reaches 25 characters, the first 1800 characters of the cleaned text are
        // returned instead.
        if (sentences.isEmpty()) return cleaned.take(1800)
        if (sentences.size <= maxSentences) {
            return sentences.joinToString(separator = "\n• ", prefix = "• ")
        }

        val frequency = words(cleaned).groupingBy { it }.eachCount()
        // A score is the mean whole-text frequency of the sentence's tokens, plus 1.2 for the
        // first three sentences; for example, tokens counted 4 and 2 at index 1 give 1.2 + 3 =
        // 4.2. The top maxSentences are then put back in document order.
        return sentences.mapIndexed { index, sentence ->
            val tokens = words(sentence)
            // Sentences without meaningful words get no position bonus
            val score = if (tokens.isEmpty()) 0.0 else
                (if (index < 3) 1.2 else 0.0) + tokens.sumOf { frequency[it]?.toDouble() ?: 0.0 } / tokens.size
            Triple(index, sentence, score)
        }.sortedByDescending { it.third }
            .take(maxSentences)
            .sortedBy { it.first }
            .joinToString(separator = "\n• ", prefix = "• ") { it.second }
    }

    fun structuredSummary(text: String): String {
        val chunks = pageChunks(text)
        if (chunks.isEmpty()) return "Nu există text suficient."
        // At most 20 pages are shown, each reduced to two sentences.
        return chunks.take(20).joinToString("\n\n") { chunk ->
            val summary = summarize(chunk.text, 2).ifBlank { "• Fără text relevant." }
            "Pagina ${chunk.page}\n$summary"
        }
    }

    fun insights(text: String): String {
        val extracted = SmartDataExtractor.extract(text)
        val deadlineWords = Regex("(?i)scaden|termen|trebuie|oblig|pân[aă] la|deadline|plata se")
        // Sentences of 18 or more characters that match a deadline keyword are tagged with their
        // page, and at most 12 are kept.
        val sentences = pageChunks(text).flatMap { chunk ->
            chunk.text.split(Regex("(?<=[.!?])\\s+|\\n+"))
                .map { it.trim() }
                .filter { it.length >= 18 && deadlineWords.containsMatchIn(it) }
                .map { "[Pagina ${chunk.page}] $it" }
        }.take(12)

        val out = StringBuilder()
        out.append("DATE ȘI ELEMENTE DETECTATE\n")
        extracted.forEach { (key, value) ->
            if (value.isNotBlank()) out.append("\n").append(key).append(":\n").append(value).append("\n")
        }
        out.append("\nTERMENE / OBLIGAȚII POSIBILE\n")
        if (sentences.isEmpty()) out.append("Nu au fost identificate explicit.")
        else sentences.forEach { out.append("\n• ").append(it) }
        out.append("\n\nVerifică întotdeauna informația în documentul original.")
        return out.toString()
    }

    data class AnswerResult(val text: String, val pages: List<Int>)


    fun answerWithSources(text: String, question: String): AnswerResult {
        val qTokens = words(question).distinct()
        if (qTokens.isEmpty()) return AnswerResult("Scrie o întrebare mai specifică.", emptyList())
        val candidates = pageChunks(text).flatMap { chunk ->
            chunk.text.split(Regex("\\n\\s*\\n|(?<=\\.)\\s+(?=[A-ZĂÂÎȘȚ])"))
                .map { it.trim() }
                .filter { it.length >= 20 }
                .map { sentence ->
                    val s = norm(sentence)
                    // Matching is by substring, so the token "plat" also counts inside "plata". A
                    // passage scores 2 per matched token, plus 4 when the whole normalized
                    // question (over 8 characters) appears in it; two matches plus the full
                    // question give 8.
                    val count = qTokens.count { s.contains(it) }
                    val bonus = if (norm(question).length > 8 && s.contains(norm(question))) 4 else 0
                    Triple(chunk.page, sentence, count * 2 + bonus)
                }
        }
        /**
         * Ties go to the shorter passage, and at most four passages are kept.
         */
        val best = candidates.filter { it.third > 0 }.sortedWith(compareByDescending<Triple<Int, String, Int>> { it.third }.thenBy { it.second.length }).take(4)
        if (best.isEmpty()) return AnswerResult("Nu am găsit în document un pasaj suficient de apropiat de întrebare.", emptyList())
        val pages = best.map { it.first }.distinct()
        /**
         * Each passage is cut to 1000 characters.
         */
        val answer = best.joinToString("\n\n──────────\n\n") { "[Pagina ${it.first}]\n${it.second.take(1000)}" }
        return AnswerResult(answer, pages)
    }

    fun answer(text: String, question: String): String {
        return answerWithSources(text, question).text
    }
}
