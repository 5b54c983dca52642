/*
 * Passes size changes and fill or stroke colour calls to a RoundViewDelegate, which draws the
 * rounded background. onSizeChanged keeps a half-height radius in step with the height.
 */
package com.solsarex.zhifutong.ui.view.roundview

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A AppCompatTextView on a rounded background (see RoundViewDelegate for the rv_ attributes).
 */
class RoundTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    private val delegate = RoundViewDelegate(this, context, attrs)

    fun setRvBackgroundColor(color: Int) {
        delegate.setBackgroundColor(color)
    }

    /**
     * The stroke is drawn at rv_strokeWidth, or 1dp when that is absent.
     */
    fun setRvStrokeColor(color: Int) {
        delegate.setStrokeColor(color)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        delegate.onSizeChanged()
    }
}
