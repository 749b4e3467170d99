/*
 * Kinds of markup a stroke can be drawn as.
 */
package ro.alrezo.pdfviewer

enum class MarkupMode { PEN, HIGHLIGHT, SIGNATURE }
