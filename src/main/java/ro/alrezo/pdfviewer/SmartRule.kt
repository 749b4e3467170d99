/*
 * Immutable value pairing a keyword with category, tag and flags.
 */
package ro.alrezo.pdfviewer

data class SmartRule(
    val keyword: String,
    val category: String,
    val tag: String,
    val uploadCloud: Boolean,
    val matchOcr: Boolean = false,
    val favorite: Boolean = false
)
