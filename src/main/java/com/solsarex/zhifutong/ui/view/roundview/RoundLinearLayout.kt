package com.solsarex.zhifutong.ui.view.roundview

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * A LinearLayout on a rounded background (see RoundViewDelegate for the rv_ attributes).
 */
class RoundLinearLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private val delegate = RoundViewDelegate(this, context, attrs)

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // This redraws a half-height radius for the new size. The delegate ignores it otherwise.
        delegate.onSizeChanged()
    }
}
