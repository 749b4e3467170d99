/*
 * Shows a page bitmap scaled to fit and centred in the view, and lets touch draw freehand strokes
 * and stacked text labels over it. Strokes and texts are stored in view coordinates. onDraw clips
 * them to the fitted page area, and captureComposite scales the same data back to bitmap pixels on
 * a copy of the page. Loading a bitmap discards all markup, and touches are ignored until one is
 * set.
 */
package ro.alrezo.pdfviewer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.min

class PdfMarkupView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {
    private var base: Bitmap? = null
    private val strokes = mutableListOf<MarkupStroke>()
    private val texts = mutableListOf<MarkupText>()
    private var activePath: Path? = null
    private val imagePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val penPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(20, 90, 220); style = Paint.Style.STROKE; strokeWidth = 5f; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
    private val highlightPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.YELLOW; alpha = 90; style = Paint.Style.STROKE; strokeWidth = 24f; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
    private val signPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(25,25,25); style = Paint.Style.STROKE; strokeWidth = 7f; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.RED; textSize = 34f }
    /**
     * Each stroke records the mode current at its ACTION_DOWN, so changing this only affects
     * strokes started afterwards.
     */
    var mode: MarkupMode = MarkupMode.PEN

    fun setPageBitmap(bitmap: Bitmap) { base = bitmap; strokes.clear(); texts.clear(); activePath = null; invalidate() }
    fun setExistingComposite(bitmap: Bitmap) { base = bitmap; strokes.clear(); texts.clear(); activePath = null; invalidate() }
    /**
     * Labels start at 8% of view width and 12% of view height, each one 42 units lower than the
     * last; in a 1000x2000 view the first is at (80, 240) and the second at (80, 282).
     */
    fun addText(text: String) { if (text.isBlank()) return; texts += MarkupText(text.trim(), width * .08f, height * .12f + texts.size * 42f); invalidate() }
    /**
     * Strokes are undone first; texts are removed only once no strokes remain, whatever order they
     * were added in.
     */
    fun undo() { if (strokes.isNotEmpty()) strokes.removeAt(strokes.lastIndex) else if (texts.isNotEmpty()) texts.removeAt(texts.lastIndex); invalidate() }
    fun clearMarkup() { strokes.clear(); texts.clear(); activePath = null; invalidate() }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false on ACTION_DOWN means the rest of that gesture is not delivered here.
        if (base == null) return false
        when (event.actionMasked) {
            // The stroke is listed as soon as the finger goes down and shares this Path object, so
            // later lineTo calls grow the stored stroke and it draws live.
            MotionEvent.ACTION_DOWN -> { activePath = Path().apply { moveTo(event.x, event.y) }; strokes += MarkupStroke(activePath!!, mode); invalidate(); return true }
            MotionEvent.ACTION_MOVE -> { activePath?.lineTo(event.x, event.y); invalidate(); return true }
            // Clearing activePath stops a stray ACTION_MOVE from extending a finished stroke.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { activePath?.lineTo(event.x, event.y); activePath = null; invalidate(); return true }
        }
        return super.onTouchEvent(event)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bitmap = base ?: return
        val dest = fitRect(bitmap.width.toFloat(), bitmap.height.toFloat(), width.toFloat(), height.toFloat())
        canvas.drawBitmap(bitmap, null, dest, imagePaint)
        canvas.save()
        // Markup drawn over the letterbox bands is hidden here, just as it falls outside the
        // bitmap in captureComposite.
        canvas.clipRect(dest)
        strokes.forEach { canvas.drawPath(it.path, paintFor(it.mode)) }
        texts.forEach { canvas.drawText(it.text, it.x, it.y, textPaint) }
        canvas.restore()
    }

    /**
     * Returns null when there is no page, the view has no size yet, or the fitted area is empty;
     * otherwise it returns a new bitmap and leaves the shown page unchanged.
     */
    fun captureComposite(): Bitmap? {
        val bitmap = base ?: return null
        if (width <= 0 || height <= 0) return null
        val dest = fitRect(bitmap.width.toFloat(), bitmap.height.toFloat(), width.toFloat(), height.toFloat())
        if (dest.width() <= 0f || dest.height() <= 0f) return null
        val out = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(out)
        val sx = bitmap.width / dest.width()
        val sy = bitmap.height / dest.height()
        // Map view coordinates onto the full-resolution bitmap, keeping stroke and text sizes as seen on screen
        canvas.save()
        canvas.scale(sx, sy)
        // With the scale applied first, a view point p lands at (p - dest.left) * sx, so the
        // page's left edge maps to bitmap x 0.
        canvas.translate(-dest.left, -dest.top)
        // The scaled canvas keeps a 5f pen 5 view units wide, which is 10 bitmap pixels when
        // sx = sy = 2.
        strokes.forEach { canvas.drawPath(it.path, paintFor(it.mode)) }
        // Text is scaled the same way, so the 34-unit text size becomes 68 pixels when sx = 2.
        texts.forEach { canvas.drawText(it.text, it.x, it.y, textPaint) }
        canvas.restore()
        return out
    }

    private fun paintFor(mode: MarkupMode): Paint = when (mode) { MarkupMode.PEN -> penPaint; MarkupMode.HIGHLIGHT -> highlightPaint; MarkupMode.SIGNATURE -> signPaint }
    private fun fitRect(srcW: Float, srcH: Float, dstW: Float, dstH: Float): RectF {
        // Fits the source inside the destination without distortion; 1800x2400 into 900x1600 gives
        // scale min(0.5, 0.667) = 0.5, a 900x1200 area with left 0 and top 200.
        val scale = min(dstW / srcW, dstH / srcH)
        val w = srcW * scale; val h = srcH * scale
        val left = (dstW - w) / 2f; val top = (dstH - h) / 2f
        return RectF(left, top, left + w, top + h)
    }
}
