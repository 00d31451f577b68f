/*
 * Draws a bitmap inside a circle by filling a circle with a paint whose shader is the bitmap,
 * scaled so it covers the whole view and centred. Setting an image or resizing the view rebuilds
 * the shader through updateBitmapShader. onDraw only paints the circle with whatever shader the
 * paint holds at that moment. With no bitmap set, nothing is drawn.
 */
package com.belratro.info.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View

class CircleImageView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint()
    private var bitmap: Bitmap? = null
    private var bitmapShader: BitmapShader? = null
    private val matrix: Matrix

    init {
        matrix = Matrix()
        paint.isAntiAlias = true
        paint.isDither = true
        paint.isFilterBitmap = true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (bitmap == null) {
            return
        }
        // The radius is half the height, so the circle fills the view's height and is centred
        // horizontally.
        canvas.drawCircle(width / 2f, height / 2f, height / 2f, paint)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateBitmapShader()
    }

    fun setImageDrawable(drawable: Drawable) {
        bitmap = drawableToBitmap(drawable)
        updateBitmapShader()
        invalidate()
    }

    fun setImageBitmap(bitmap: Bitmap) {
        this.bitmap = bitmap
        updateBitmapShader()
        invalidate()
    }

    private fun updateBitmapShader() {
        if (bitmap == null) {
            return
        }
        val dx: Float
        val dy: Float
        val scale: Float
        // Compares aspect ratios by cross-multiplying instead of dividing. If the bitmap is
        // relatively wider than the view, it is scaled to the height and the sides are cropped.
        // Example: a 200x100 bitmap in a 100x100 view gives 20000 > 10000, so scale = 1 and dx =
        // (100 - 200) * 0.5 = -50, which centres it. Otherwise it is scaled to the width and the
        // top and bottom are cropped.
        if (bitmap!!.width * height > width * bitmap!!.height) {
            scale = height.toFloat() / bitmap!!.height.toFloat()
            dx = (width - bitmap!!.width * scale) * 0.5f
            dy = 0f
        } else {
            scale = width.toFloat() / bitmap!!.width.toFloat()
            dx = 0f
            dy = (height - bitmap!!.height * scale) * 0.5f
        }
        matrix.setScale(scale, scale)
        matrix.postTranslate(dx, dy)
        // CLAMP repeats the edge pixels wherever the scaled bitmap does not reach.
        bitmapShader = BitmapShader(bitmap!!, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        bitmapShader!!.setLocalMatrix(matrix)
        paint.shader = bitmapShader
    }

    private fun drawableToBitmap(drawable: Drawable): Bitmap {
        if (drawable is BitmapDrawable) {
            // Returns the drawable's own bitmap rather than a copy.
            return drawable.bitmap
        } else {
            // Other drawables are rendered at their intrinsic size into a new ARGB_8888 bitmap.
            val bitmap = Bitmap.createBitmap(
                drawable.intrinsicWidth,
                drawable.intrinsicHeight, Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            return bitmap
        }
    }
}
