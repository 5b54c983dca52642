// Stand-in for Android-PickerView's WheelView (com.contrarywind): a real, simple wheel. It draws
// its adapter's items (numbers two digits wide, an optional label after them) with the current item
// in the middle between two divider lines; dragging moves the items and on release the nearest one
// becomes current, a tap brings the tapped item to the middle, and either tells the
// OnItemSelectedListener when the current item changed. setCurrentItem tells no listener. Cyclic
// wheels wrap around; others stop at their ends. getCurrentItem is kept within the adapter's items.
package com.contrarywind.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.contrarywind.adapter.WheelAdapter;
import com.contrarywind.listener.OnItemSelectedListener;

import java.util.Locale;

/**
 * Draws the items flat in a straight column, where the library's wheel bends them around a drum,
 * and a released drag snaps to the nearest item with no fling momentum.
 */
public class WheelView extends View {

    /**
     * Fixed in this stub, where the library lets setItemsVisibleCount change how many rows show.
     */
    private static final int VISIBLE_ITEMS = 7;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    private WheelAdapter adapter;
    private OnItemSelectedListener listener;
    private int currentItem;
    private boolean cyclic;
    private int gravity = Gravity.CENTER;
    private float textSize;
    private int textColorCenter = 0xFF2A2A2A;
    /**
     * The colours of off-centre items and of the dividers are fixed in this stub, where the
     * library sets them through setTextColorOut and setDividerColor.
     */
    private final int textColorOut = 0xFFA8A8A8;
    private final int dividerColor = 0xFFD5D5D5;
    private String label;
    private boolean centerLabel = true;
    /** How far the items are dragged down from their resting place, in px. */
    private float offset;
    private float downY;
    private float lastY;
    private boolean dragging;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, getResources().getDisplayMetrics());
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public WheelAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        requestLayout();
        invalidate();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public int getCurrentItem() {
        int count = itemsCount();
        return count == 0 ? 0 : Math.max(0, Math.min(currentItem, count - 1));
    }

    public void setCurrentItem(int currentItem) {
        this.currentItem = currentItem;
        offset = 0;
        invalidate();
    }

    public int getGravity() {
        return gravity;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
        invalidate();
    }

    public boolean isCyclic() {
        return cyclic;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    /** The size in dp, as the library takes it. */
    public void setTextSize(float size) {
        if (size > 0) {
            textSize = getResources().getDisplayMetrics().density * size;
            requestLayout();
            invalidate();
        }
    }

    public void setTextColorCenter(int textColorCenter) {
        this.textColorCenter = textColorCenter;
        invalidate();
    }

    /** Text drawn after each item, or only after the middle one when centerLabel. */
    public void setLabel(String label) {
        this.label = label;
        invalidate();
    }

    public void isCenterLabel(boolean centerLabel) {
        this.centerLabel = centerLabel;
        invalidate();
    }

    private int itemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private float itemHeight() {
        return textSize * 1.8f;
    }

    private float centerY() {
        return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    }

    private static String contentText(Object item) {
        if (item == null) {
            return "";
        }
        return item instanceof Integer ? String.format(Locale.US, "%02d", (Integer) item) : item.toString();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) (textSize * (label == null ? 4 : 5)) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(itemHeight() * VISIBLE_ITEMS) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = itemsCount();
        if (count == 0) {
            return;
        }
        float itemHeight = itemHeight();
        float centerY = centerY();
        float x;
        int horizontal = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (horizontal == Gravity.LEFT) {
            paint.setTextAlign(Paint.Align.LEFT);
            x = getPaddingLeft();
        } else if (horizontal == Gravity.RIGHT) {
            paint.setTextAlign(Paint.Align.RIGHT);
            x = getWidth() - getPaddingRight();
        } else {
            paint.setTextAlign(Paint.Align.CENTER);
            x = (getPaddingLeft() + getWidth() - getPaddingRight()) / 2f;
        }
        paint.setTextSize(textSize);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float baseline = -(metrics.ascent + metrics.descent) / 2f;
        int current = getCurrentItem();
        int half = VISIBLE_ITEMS / 2 + 1;
        int first = (int) Math.floor(-offset / itemHeight) - half;
        for (int row = first; row <= first + 2 * half + 1; row++) {
            int index = current + row;
            if (cyclic) {
                index = (index % count + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            float y = centerY + row * itemHeight + offset;
            boolean center = Math.abs(y - centerY) < itemHeight / 2;
            String text = contentText(adapter.getItem(index));
            if (label != null && (center || !centerLabel)) {
                text += label;
            }
            paint.setColor(center ? textColorCenter : textColorOut);
            canvas.drawText(text, x, y + baseline, paint);
        }
        paint.setColor(dividerColor);
        float right = getWidth() - getPaddingRight();
        canvas.drawLine(getPaddingLeft(), centerY - itemHeight / 2, right, centerY - itemHeight / 2, paint);
        canvas.drawLine(getPaddingLeft(), centerY + itemHeight / 2, right, centerY + itemHeight / 2, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int count = itemsCount();
        if (count == 0 || !isEnabled()) {
            return false;
        }
        float itemHeight = itemHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = event.getY();
                dragging = false;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getY() - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    offset += event.getY() - lastY;
                    if (!cyclic) {
                        int current = getCurrentItem();
                        offset = Math.max((current - count + 1) * itemHeight, Math.min(current * itemHeight, offset));
                    }
                    invalidate();
                }
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                int steps = dragging ? Math.round(offset / itemHeight) : -Math.round((event.getY() - centerY()) / itemHeight);
                select(getCurrentItem() - steps);
                break;
            case MotionEvent.ACTION_CANCEL:
                select(getCurrentItem() - Math.round(offset / itemHeight));
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Calls the listener at once and only when the index changed, where the library posts its call
     * after a short delay once the wheel settles.
     */
    private void select(int index) {
        int count = itemsCount();
        index = cyclic ? (index % count + count) % count : Math.max(0, Math.min(index, count - 1));
        boolean changed = index != getCurrentItem();
        currentItem = index;
        offset = 0;
        invalidate();
        if (changed && listener != null) {
            listener.onItemSelected(index);
        }
    }
}
