/*
 * Draws an image with FIT_CENTER and overlays a crop rectangle stored as fractions of the
 * displayed image area. Every draw and touch first computes the image's on-screen rectangle, then
 * maps the fractional crop to view pixels. A touch-down picks a drag mode from how close the
 * finger is to the crop's corners and edges. Each move converts the pixel delta into fractions of
 * the displayed size and applies it to the crop, keeping sides at least 0.1 apart. With no
 * drawable or no size, only the image is drawn and touches are refused.
 */
package ro.alrezo.pdfviewer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.abs
import kotlin.math.min

/**
 * Suprafață de editare crop: afișează imaginea (FIT_CENTER) împreună cu un dreptunghi de decupare
 * redimensionabil/mutabil. Decuparea e stocată în coordonate normalizate [0..1] relative la
 * zona imaginii afișate.
 *
 * Trage de margini/colțuri ca să schimbi decuparea, trage în interior ca să muți, atinge în afara
 * decupării nu face nimic.
 */
class CropImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    /** Dreptunghiul de decupare în coordonate normalizate peste imaginea afișată. */
    private val crop = RectF(0.04f, 0.04f, 0.96f, 0.96f)

    /**
     * The border and the handles use the theme attribute appAccent, or cyan if it cannot be
     * resolved.
     */
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = dp(2.2f); color = resolveAccent()
    }
    private val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL; color = resolveAccent()
    }
    private val shadePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // The literal is a Long because it exceeds Int range, so toInt() is needed for a
        // semi-transparent black ARGB colour.
        style = Paint.Style.FILL; color = 0x88000000.toInt()
    }

    /**
     * Edge modes move one side, corner modes move two, and MOVE shifts the whole rectangle without
     * changing its size.
     */
    private enum class DragMode { NONE, LEFT, TOP, RIGHT, BOTTOM, TL, TR, BL, BR, MOVE }

    private var dragMode = DragMode.NONE
    /**
     * Moves apply the delta since the previous event, not since the touch-down.
     */
    private var lastX = 0f
    private var lastY = 0f

    init {
        scaleType = ImageView.ScaleType.FIT_CENTER
        setBackgroundColor(Color.BLACK)
    }

    /** Decuparea curentă (coordonate normalizate peste imaginea afișată). */
    fun cropNormalized(): RectF = RectF(crop)

    /** Pune decuparea. Valorile sunt fixate în limite. */
    fun setCropNormalized(rect: RectF) {
        // Clamping does not order the sides. enforceMinSize then widens right and bottom, so left
        // 0.5 with right 0.3 becomes right 0.6.
        crop.set(
            rect.left.coerceIn(0f, 0.95f),
            rect.top.coerceIn(0f, 0.95f),
            rect.right.coerceIn(0.05f, 1f),
            rect.bottom.coerceIn(0.05f, 1f)
        ); enforceMinSize(); invalidate()
    }

    fun resetCrop() { crop.set(0.04f, 0.04f, 0.96f, 0.96f); invalidate() }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val disp = imageDisplayRect() ?: return
        val cr = cropToView(disp)
        // Umbrire sus/jos/stânga/dreapta pentru a evidenția ce se taie
        canvas.drawRect(disp.left, disp.top, disp.right, cr.top, shadePaint)
        canvas.drawRect(disp.left, cr.bottom, disp.right, disp.bottom, shadePaint)
        // The side strips span only the crop's height so they don't overlap the top and bottom
        // strips and darken twice.
        canvas.drawRect(disp.left, cr.top, cr.left, cr.bottom, shadePaint)
        canvas.drawRect(cr.right, cr.top, disp.right, cr.bottom, shadePaint)
        canvas.drawRect(cr, borderPaint)
        // Handle circles of 5.5 dp are drawn at the four corners and the four edge midpoints.
        val r = dp(5.5f)
        val pts = listOf(
            cr.left to cr.top, cr.right to cr.top, cr.left to cr.bottom, cr.right to cr.bottom,
            cr.centerX() to cr.top, cr.centerX() to cr.bottom, cr.left to cr.centerY(), cr.right to cr.centerY()
        )
        for ((px, py) in pts) canvas.drawCircle(px, py, r, handlePaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false on the down event means the view receives no further events for that
        // gesture.
        val disp = imageDisplayRect() ?: return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dragMode = detectDragMode(event.x, event.y, cropToView(disp))
                // Parents are stopped from intercepting so a drag isn't taken over by scrolling. A
                // down outside the crop returns false, which ends the gesture here.
                lastX = event.x; lastY = event.y; parent?.requestDisallowInterceptTouchEvent(true)
                return dragMode != DragMode.NONE
            }
            MotionEvent.ACTION_MOVE -> {
                if (dragMode == DragMode.NONE) return false
                // Dividing by the displayed size turns pixels into fractions: a 50 px move across
                // a 500 px wide image shifts the crop by 0.1.
                applyDrag((event.x - lastX) / disp.width(), (event.y - lastY) / disp.height())
                lastX = event.x; lastY = event.y; invalidate(); return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Clears the mode and lets the parent intercept touches again.
                dragMode = DragMode.NONE; parent?.requestDisallowInterceptTouchEvent(false); return true
            }
        }
        return super.onTouchEvent(event)
    }

    private fun detectDragMode(x: Float, y: Float, cr: RectF): DragMode {
        // The 30 dp tolerance is much larger than the handle radius, so edges are easy to grab.
        val slop = dp(30f)
        val nearLeft = abs(x - cr.left) <= slop
        val nearRight = abs(x - cr.right) <= slop
        val nearTop = abs(y - cr.top) <= slop
        val nearBottom = abs(y - cr.bottom) <= slop
        // Order matters: corners win over edges and edges win over the interior. In a crop
        // narrower than twice the slop, a central touch counts as near the left edge, so it
        // resizes instead of moving.
        return when {
            nearLeft && nearTop -> DragMode.TL
            nearRight && nearTop -> DragMode.TR
            nearLeft && nearBottom -> DragMode.BL
            nearRight && nearBottom -> DragMode.BR
            nearLeft && y in (cr.top - slop)..(cr.bottom + slop) -> DragMode.LEFT
            nearRight && y in (cr.top - slop)..(cr.bottom + slop) -> DragMode.RIGHT
            nearTop && x in (cr.left - slop)..(cr.right + slop) -> DragMode.TOP
            nearBottom && x in (cr.left - slop)..(cr.right + slop) -> DragMode.BOTTOM
            cr.contains(x, y) -> DragMode.MOVE
            else -> DragMode.NONE
        }
    }

    private fun applyDrag(dx: Float, dy: Float) {
        when (dragMode) {
            // Each side is clamped to stay within [0,1] and at least 0.1 from the opposite side. A
            // corner mode passes through one x block and one y block.
            DragMode.LEFT, DragMode.TL, DragMode.BL -> crop.left = (crop.left + dx).coerceIn(0f, crop.right - 0.1f)
            else -> {}
        }
        when (dragMode) {
            DragMode.RIGHT, DragMode.TR, DragMode.BR -> crop.right = (crop.right + dx).coerceIn(crop.left + 0.1f, 1f)
            else -> {}
        }
        when (dragMode) {
            DragMode.TL, DragMode.TR, DragMode.TOP -> crop.top = (crop.top + dy).coerceIn(0f, crop.bottom - 0.1f)
            else -> {}
        }
        when (dragMode) {
            DragMode.BL, DragMode.BR, DragMode.BOTTOM -> crop.bottom = (crop.bottom + dy).coerceIn(crop.top + 0.1f, 1f)
            else -> {}
        }
        // The origin is clamped so the rectangle stays inside the unit square: with width 0.5, a
        // left of 0.6 becomes 0.5.
        if (dragMode == DragMode.MOVE) {
            val w = crop.width(); val h = crop.height()
            val nl = (crop.left + dx).coerceIn(0f, 1f - w)
            val nt = (crop.top + dy).coerceIn(0f, 1f - h)
            crop.set(nl, nt, nl + w, nt + h)
        }
        enforceMinSize()
    }

    private fun enforceMinSize() {
        // Only right and bottom are grown, capped at 1.
        if (crop.width() < 0.1f) crop.right = (crop.left + 0.1f).coerceAtMost(1f)
        if (crop.height() < 0.1f) crop.bottom = (crop.top + 0.1f).coerceAtMost(1f)
    }

    /** Zona imaginii afișate înăuntrul view-ului pentru ScaleType.FIT_CENTER. */
    private fun imageDisplayRect(): RectF? {
        val d = drawable ?: return null
        val vw = width; val vh = height
        if (vw <= 0 || vh <= 0 || d.intrinsicWidth <= 0 || d.intrinsicHeight <= 0) return null
        // Example: a 1000×500 view showing a 400×400 image gives scale min(2.5, 1.25) = 1.25, so
        // the image fills 500×500 with ox 250 and oy 0.
        val scale = min(vw.toFloat() / d.intrinsicWidth, vh.toFloat() / d.intrinsicHeight)
        val fw = d.intrinsicWidth * scale; val fh = d.intrinsicHeight * scale
        val ox = (vw - fw) / 2f; val oy = (vh - fh) / 2f
        return RectF(ox, oy, ox + fw, oy + fh)
    }

    /**
     * With that display rectangle, crop.left 0.04 maps to 250 + 0.04 × 500 = 270 px.
     */
    private fun cropToView(disp: RectF) = RectF(
        disp.left + crop.left * disp.width(),
        disp.top + crop.top * disp.height(),
        disp.left + crop.right * disp.width(),
        disp.top + crop.bottom * disp.height()
    )

    private fun resolveAccent(): Int {
        val tv = TypedValue()
        return if (context.theme.resolveAttribute(R.attr.appAccent, tv, true)) tv.data else Color.CYAN
    }

    /**
     * Converts dp to pixels using the screen density, so 30 dp at density 2 is 60 px.
     */
    private fun dp(v: Float) = v * resources.displayMetrics.density
}
