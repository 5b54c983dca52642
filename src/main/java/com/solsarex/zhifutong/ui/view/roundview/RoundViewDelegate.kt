package com.solsarex.zhifutong.ui.view.roundview

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import com.solsarex.zhifutong.R

/**
 * The rounded background the round views share: a fill, a corner radius (or half the height) and a
 * stroke (1dp unless rv_strokeWidth says otherwise), from the rv_ attributes. A view with none of
 * them keeps the background its layout gives it until a colour is set in code; a plain colour
 * background then stays its fill.
 */
class RoundViewDelegate(private val view: View, context: Context, attrs: AttributeSet?) {

    private var backgroundColor: Int
    private var strokeColor: Int
    private val strokeWidth: Int
    private val cornerRadius: Float
    private val isRadiusHalfHeight: Boolean
    private var styled: Boolean

    init {
        val ta = context.obtainStyledAttributes(attrs, R.styleable.RoundView)
        // Any rv_ attribute written in the layout makes the view styled, even one equal to its
        // default.
        styled = ta.indexCount > 0
        // The layout background is read before it is replaced. A plain colour becomes the default
        // fill; any other drawable gives transparent.
        val layoutColor = (view.background as? ColorDrawable)?.color ?: Color.TRANSPARENT
        backgroundColor = ta.getColor(R.styleable.RoundView_rv_backgroundColor, layoutColor)
        strokeColor = ta.getColor(R.styleable.RoundView_rv_strokeColor, Color.TRANSPARENT)
        // The stroke is 1dp by default, rounded to whole pixels: 3 px at density 2.75.
        strokeWidth = ta.getDimensionPixelSize(R.styleable.RoundView_rv_strokeWidth,
            Math.round(context.resources.displayMetrics.density))
        cornerRadius = ta.getDimension(R.styleable.RoundView_rv_cornerRadius, 0f)
        isRadiusHalfHeight = ta.getBoolean(R.styleable.RoundView_rv_isRadiusHalfHeight, false)
        ta.recycle()
        if (styled) {
            update()
        }
    }

    fun setBackgroundColor(color: Int) {
        backgroundColor = color
        styled = true
        update()
    }

    fun setStrokeColor(color: Int) {
        strokeColor = color
        styled = true
        update()
    }

    /**
     * A half-height radius follows the view's size.
     */
    fun onSizeChanged() {
        if (styled && isRadiusHalfHeight) {
            update()
        }
    }

    private fun update() {
        val drawable = GradientDrawable()
        drawable.setColor(backgroundColor)
        // The height is 0 before the first layout, so a half-height radius stays square until
        // onSizeChanged redraws it.
        drawable.cornerRadius = if (isRadiusHalfHeight) view.height / 2f else cornerRadius
        drawable.setStroke(strokeWidth, strokeColor)
        view.background = drawable
    }
}
