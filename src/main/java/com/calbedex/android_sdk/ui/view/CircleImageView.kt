package com.calbedex.android_sdk.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import androidx.appcompat.widget.AppCompatImageView

/**
 * Image of a story item: clipped to a rounded shape of the given radius, inset by the border
 * padding, with a border ring drawn around it.
 */
class CircleImageView(context: Context) : AppCompatImageView(context) {
    private var radius = 0f
    private var borderPadding = 0f
    private val clip = Path()
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    init {
        scaleType = ScaleType.CENTER_CROP
    }

    val itemBorderPadding: Float
        get() = borderPadding

    fun setRadius(radius: Number) {
        this.radius = radius.toFloat()
        invalidate()
    }

    fun setItemBorderPadding(padding: Number) {
        borderPadding = padding.toFloat()
        // Padding is truncated to whole pixels, e.g. 2.7 gives 2, while the clip keeps 2.7.
        val p = borderPadding.toInt()
        setPadding(p, p, p, p)
    }

    fun setBorderColor(color: Int) {
        borderPaint.color = color
        invalidate()
    }

    fun setBorderWidth(width: Int) {
        borderPaint.strokeWidth = width.toFloat()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // A stroke is centred on its path, so the ring is inset by half its width to stay inside
        // the view.
        val half = borderPaint.strokeWidth / 2
        // A radius past half the side gives a circle.
        val r = radius.coerceAtMost(minOf(width, height) / 2f)
        clip.reset()
        // The clip is inset by the padding, leaving a gap between the image and the ring.
        clip.addRoundRect(borderPadding, borderPadding, width - borderPadding, height - borderPadding, r, r, Path.Direction.CW)
        canvas.save()
        canvas.clipPath(clip)
        super.onDraw(canvas)
        // Restored before the border so that the ring is not clipped.
        canvas.restore()
        // A stroke width of 0 would draw a one-pixel hairline, so the border is skipped.
        if (borderPaint.strokeWidth > 0) {
            canvas.drawRoundRect(half, half, width - half, height - half, r, r, borderPaint)
        }
    }
}
