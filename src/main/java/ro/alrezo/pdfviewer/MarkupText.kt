/*
 * Pairs a text string with an x and y coordinate, compared by value.
 */
package ro.alrezo.pdfviewer

data class MarkupText(val text: String, val x: Float, val y: Float)
