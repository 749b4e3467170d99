/*
 * Pairs a drawn path with the markup mode it uses.
 */
package ro.alrezo.pdfviewer

import android.graphics.Path

data class MarkupStroke(val path: Path, val mode: MarkupMode)
