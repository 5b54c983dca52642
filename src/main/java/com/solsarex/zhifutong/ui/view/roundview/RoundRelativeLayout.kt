/*
 * Passes size changes and background colour calls to a RoundViewDelegate, which draws the rounded
 * background. onSizeChanged lets a half-height radius follow the new height.
 */
package com.solsarex.zhifutong.ui.view.roundview

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

/**
 * A RelativeLayout on a rounded background (see RoundViewDelegate for the rv_ attributes).
 */
class RoundRelativeLayout(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {

    private val delegate = RoundViewDelegate(this, context, attrs)

    /**
     * This makes the delegate draw its background even when no rv_ attribute was set.
     */
    fun setRvBackgroundColor(color: Int) {
        delegate.setBackgroundColor(color)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        delegate.onSizeChanged()
    }
}
