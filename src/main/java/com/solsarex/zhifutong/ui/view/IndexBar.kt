/*
 * Draws a column of index letters and turns a touch position into one of them. Each setter
 * rebuilds the letters through initIndexes, which then asks for a new layout and a redraw. Drawing
 * and touch use the same itemHeight and top, so the letter reported is the one drawn under the
 * finger. pressedIndex stops repeat reports while the finger stays on one letter, and each gesture
 * end resets it.
 */
package com.solsarex.zhifutong.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import com.mcxtzhang.indexlib.IndexBar.bean.BaseIndexPinyinBean

/**
 * A vertical letter index. It shows A-Z and # or, with setNeedRealIndex(true), only the index tags
 * of the source data. Touching or sliding over it reports the letter under the finger.
 */
class IndexBar(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#666666")
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, resources.displayMetrics)
    }

    /**
     * Only initIndexes replaces this list, so drawing and touch always see the same letters.
     */
    private var indexes: List<String> = DEFAULT_INDEXES
    private var needRealIndex = false
    private var sourceDatasAlreadySorted = false
    private var mSourceDatas: List<BaseIndexPinyinBean>? = null
    private var mOnIndexPressedListener: onIndexPressedListener? = null
    private var pressedIndex = -1

    fun setNeedRealIndex(needRealIndex: Boolean) {
        this.needRealIndex = needRealIndex
        initIndexes()
    }

    fun setSourceDatasAlreadySorted(sourceDatasAlreadySorted: Boolean) {
        this.sourceDatasAlreadySorted = sourceDatasAlreadySorted
        initIndexes()
    }

    fun setmSourceDatas(mSourceDatas: List<BaseIndexPinyinBean>?) {
        this.mSourceDatas = mSourceDatas
        initIndexes()
    }

    fun setmOnIndexPressedListener(listener: onIndexPressedListener?) {
        mOnIndexPressedListener = listener
    }

    private fun initIndexes() {
        val datas = mSourceDatas
        indexes = if (needRealIndex && !datas.isNullOrEmpty()) {
            // Beans without a tag fall under "#". distinct keeps the order tags are first seen, so
            // sorted data keeps its own order.
            val tags = datas.map { it.getBaseIndexTag() ?: "#" }.distinct()
            // Unsorted data gets its tags in letter order, "#" last.
            if (sourceDatasAlreadySorted) tags else tags.sortedWith(compareBy({ it == "#" }, { it }))
        } else {
            DEFAULT_INDEXES
        }
        requestLayout()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The width is twice a wide letter plus padding. The height is whatever the parent allows.
        val wanted = paddingLeft + paddingRight + (paint.measureText("W") * 2).toInt()
        setMeasuredDimension(resolveSize(wanted, widthMeasureSpec), getDefaultSize(suggestedMinimumHeight, heightMeasureSpec))
    }

    /**
     * Every letter gets the height it would have among all 27, and the letters are centred, so a
     * short index does not spread over the whole bar.
     */
    private fun itemHeight(): Float =
        (height - paddingTop - paddingBottom).toFloat() / maxOf(indexes.size, DEFAULT_INDEXES.size)

    /**
     * Centring example: 300px of inner height with 5 letters gives itemHeight 300/27 ≈ 11.1. The
     * letters then fill about 55.6px and start about 122px below the top padding.
     */
    private fun top(): Float =
        paddingTop + ((height - paddingTop - paddingBottom) - itemHeight() * indexes.size) / 2

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val itemHeight = itemHeight()
        val top = top()
        val x = paddingLeft + (width - paddingLeft - paddingRight) / 2f
        val fm = paint.fontMetrics
        indexes.forEachIndexed { i, index ->
            val baseline = top + itemHeight * i + (itemHeight - fm.bottom - fm.top) / 2
            canvas.drawText(index, x, baseline, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                setBackgroundColor(Color.parseColor("#33000000"))
                val itemHeight = itemHeight()
                if (itemHeight > 0 && indexes.isNotEmpty()) {
                    // A finger above or below the letters is clamped to the first or last one. For
                    // example, y 20px above top with itemHeight 11 gives -1, which becomes 0.
                    val i = ((event.y - top()) / itemHeight).toInt().coerceIn(0, indexes.size - 1)
                    if (i != pressedIndex) {
                        pressedIndex = i
                        mOnIndexPressedListener?.onIndexPressed(i, indexes[i])
                    }
                }
            }
            else -> {
                // Up, cancel and any other action clear the highlight and reset pressedIndex. The
                // next touch then reports its first letter even when it is the same one.
                setBackgroundColor(Color.TRANSPARENT)
                pressedIndex = -1
                mOnIndexPressedListener?.onMotionEventEnd()
            }
        }
        // Returning true keeps the MOVE and UP events of the gesture coming to this view.
        return true
    }

    interface onIndexPressedListener {
        fun onIndexPressed(index: Int, indexStr: String?)

        fun onMotionEventEnd()
    }

    companion object {
        /**
         * There are 27 entries, and itemHeight divides by at least this count.
         */
        private val DEFAULT_INDEXES = ('A'..'Z').map { it.toString() } + "#"
    }
}
