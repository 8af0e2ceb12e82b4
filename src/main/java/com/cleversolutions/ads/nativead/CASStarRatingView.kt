/*
 * Draws five stars in a row and fills them from the left to match a rating rounded up to half
 * stars. Changing rating or color, or a size change, rebuilds one combined Path and a fill
 * rectangle in updatePath. onDraw strokes that outline, clips to it and paints the rectangle, so
 * only the covered part of the stars is filled. Star size comes from the available width and
 * height minus the gaps. Below about 5 dp, or with a null rating, nothing is built or drawn, and
 * measurement asks for zero size.
 */
package com.cleversolutions.ads.nativead

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

class CASStarRatingView : View {

    /**
     * Gap in pixels between adjacent stars, set by both constructors to 2 dp rounded: at density
     * 2.75, 5.5 + 0.5 gives 6. Changing it takes effect only at the next path rebuild.
     */
    var space: Int = 0
    private var starPath: Path? = null
    var rating: Double? = null
        set(value) {
            field = value?.let {
                // Rounds up to the nearest half star: 3.3 becomes ceil(6.6) / 2, which is 3.5,
                // while 3.0 stays 3.0.
                ceil(it * 2.0) / 2.0
            }
            // The path and fill are rebuilt at the current size, as onSizeChanged does for a new
            // size, and the view redrawn.
            updatePath()
            invalidate()
            // A layout pass is needed because switching between null and non-null changes the
            // measured size.
            requestLayout()
        }
    var color: Int = 0
        set(value) {
            field = value
            strokePaint.color = value
            fillPaint.color = value
            updatePath()
        }
    private val strokePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val fillPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var bounds: RectF = RectF()

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        space = (2 * context.resources.displayMetrics.density + 0.5f).toInt()
        initPaints()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        space = (2 * context.resources.displayMetrics.density + 0.5f).toInt()
        initPaints()
    }

    private fun distance(p1: PointF, p2: PointF): Float =
        sqrt((p1.x - p2.x).toDouble().pow(2.0) + (p1.y - p2.y).toDouble().pow(2.0)).toFloat()

    private fun computeStarSize(aWidth: Int, aHeight: Int): Int {

        // Padding and the four gaps are removed first. Each star then gets a fifth of the width,
        // capped by the height so the stars stay square. For example, width 120, height 30, no
        // padding and space 4 give (120 - 16) / 5 = 20.
        val width = aWidth - paddingLeft - paddingRight - space * 4
        val height = aHeight - paddingTop - paddingBottom

        val desired = min(width / 5, height)

        return when {
            // A size of 0 tells updatePath and onMeasure to skip the stars entirely.
            desired < (5 * context.resources.displayMetrics.density + 0.5f).toInt() -> 0
            else -> desired
        }
    }

    /**
     * Places n points on a circle, 72 degrees apart, starting at the given angle. Because screen y
     * grows downward, increasing angles go clockwise.
     */
    private fun computeStarPoints(center: PointF, radius: Float, rotationRadians: Float): List<PointF> {
        val n = 5
        val points = ArrayList<PointF>(n)
        val da = PI.toFloat() * 2f / n
        var orientationRadians = rotationRadians
        for (i in 0 until n) {
            val dx = cos(orientationRadians.toDouble()).toFloat() * radius
            val dy = sin(orientationRadians.toDouble()).toFloat() * radius
            points.add(PointF(center.x + dx, center.y + dy))
            orientationRadians += da
        }
        return points
    }

    private fun initPaints() {
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = 1f

        fillPaint.style = Paint.Style.FILL
        // Assigned through the setter so that both paints take the color.
        color = Color.parseColor("#4285F4")

        if (isInEditMode) {
            // In the layout editor, 3.3 rounds to 3.5 so a partly filled preview shows.
            rating = 3.3
        }
    }

    private fun updatePath() {
        starPath = null
        // With no rating, starPath stays null and onDraw draws nothing.
        val rating = (rating ?: return).toFloat()
        val size = computeStarSize(width, height)
        if (size <= 0) return
        val path = Path()

        // Vertical offset that centres the stars in the padded height.
        val dy = (height - paddingTop - paddingBottom - size) * 0.5f
        var x = paddingLeft
        for (i in 0 until 5) {
            val trect = RectF(
                x.toFloat(),
                dy + paddingTop,
                (x + size).toFloat(),
                dy + paddingTop + size
            )

            val ccx = trect.centerX()
            val ccy = trect.centerY()
            val center = PointF(ccx, ccy)
            // 3π/2 puts the first outer tip straight up.
            val outerPoints =
                computeStarPoints(center, trect.width() * 0.5f, PI.toFloat() * 3.0f / 2.0f)

            // compute the mid point
            val p1 = outerPoints[0]
            val p2 = outerPoints[1]
            val mid = PointF((p1.x + (p2.x - p1.x) * .5f), p1.y + (p2.y - p1.y) * .5f)
            // 54 degrees in radians
            val stickLen = distance(p1, mid) / tan(0.9424778f)
            val d = distance(center, mid)
            val innerPoints =
                computeStarPoints(center, d - stickLen, PI.toFloat() * 17.0f / 10.0f)
            val starPath = Path()
            starPath.moveTo(outerPoints[0].x, outerPoints[0].y)
            for (j in 0 until 5) {
                val outer = outerPoints[j]
                val inner = innerPoints[j]
                starPath.lineTo(outer.x, outer.y)
                starPath.lineTo(inner.x, inner.y)
            }
            starPath.close()

            path.addPath(starPath)

            x += size + space
        }
        this.starPath = path

        // The fill width is rating times size, plus the gaps crossed, plus left padding. For
        // rating 3.5, size 20 and space 4: 70 + ceil(2.5) × 4 = 82, which is the middle of the
        // fourth star, since that star spans 72 to 92. A rating of 0 gives a negative right edge,
        // so nothing is filled.
        bounds.right = rating * size +
                (ceil((rating - 1f).toDouble()).toFloat() * space + paddingLeft)
        bounds.bottom = height.toFloat()
    }

    override fun onDraw(canvas: Canvas) {
        val path = starPath ?: return

        canvas.drawPath(path, strokePaint)
        // Clipping before the rectangle limits the fill to the star shapes.
        canvas.clipPath(path)
        canvas.drawRect(bounds, fillPaint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = computeStarSize(
            MeasureSpec.getSize(widthMeasureSpec),
            MeasureSpec.getSize(heightMeasureSpec)
        )
        // This zero-size branch applies when the stars would be too small or there is no rating.
        if (size == 0 || rating == null) {
            setMeasuredDimension(
                resolveSizeAndState(0, widthMeasureSpec, 0),
                resolveSizeAndState(0, heightMeasureSpec, 0)
            )
        } else {
            setMeasuredDimension(
                resolveSizeAndState(
                    paddingLeft + size * 5 + paddingRight + space * 4,
                    widthMeasureSpec,
                    0
                ),
                resolveSizeAndState(paddingTop + size + paddingBottom, heightMeasureSpec, 0)
            )
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The path depends on width and height, so it must be rebuilt whenever the size changes.
        updatePath()
    }
}
