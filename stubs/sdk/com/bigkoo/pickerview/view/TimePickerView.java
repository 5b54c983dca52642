// Stand-in for Android-PickerView's TimePickerView (com.bigkoo.pickerview): a real date picker.
// Over a dimmed backdrop at the bottom of the screen it shows either the caller's own layout
// (TimePickerBuilder.setLayoutRes: inflated, handed to the CustomListener, and searched for the
// library's wheel ids year, month, day, hour, min, second, which are WheelViews) or, without one, a
// title bar (cancel, title, confirm) over the six wheels. Wheels for fields that setType leaves out
// are hidden but keep their values. The wheels stay within the range of setRangDate (each month has
// its own number of days); each move of a wheel by the user gives the date to the
// OnTimeSelectChangeListener, and the default layout's confirm gives it to the OnTimeSelectListener
// and closes. It shows over the activity's decor view (back closes it), or in a dialog when isDialog
// is set or the context is no activity; a touch on the backdrop closes it when setOutSideCancelable.
package com.bigkoo.pickerview.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.adapter.NumericWheelAdapter;
import com.bigkoo.pickerview.configure.PickerOptions;
import com.contrarywind.view.WheelView;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimePickerView {

    private static final String[] WHEEL_IDS = {"year", "month", "day", "hour", "min", "second"};
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
    /** The highest value of each field away from the range's end (days: see updateWheels). */
    private static final int[] MAXIMA = {0, 12, 31, 23, 59, 59};

    private final PickerOptions options;
    private final Context context;
    private final FrameLayout rootView;
    private final WheelView[] wheels = new WheelView[6];
    /** Year, month (1-12), day, hour, minute, second. */
    private final int[] values = new int[6];
    /** The value of each wheel's first item. */
    private final int[] lows = new int[6];
    private Dialog dialog;

    public TimePickerView(PickerOptions options) {
        this.options = options;
        context = options.context;
        rootView = new FrameLayout(context);
        rootView.setBackgroundColor(0x60000000);
        rootView.setOnClickListener(v -> {
            if (options.cancelable) {
                dismiss();
            }
        });
        rootView.setFocusableInTouchMode(true);
        rootView.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                dismiss();
                return true;
            }
            return false;
        });
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setClickable(true);
        rootView.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // A caller's own layout has no way here to report the chosen date. The library's
        // TimePickerView offers returnData() for that, and this stub has no such method.
        if (options.customListener != null) {
            options.customListener.customLayout(LayoutInflater.from(context).inflate(options.layoutRes, content));
            for (int i = 0; i < 6; i++) {
                int id = context.getResources().getIdentifier(WHEEL_IDS[i], "id", context.getPackageName());
                wheels[i] = id == 0 ? null : content.findViewById(id);
            }
        } else {
            content.addView(titleBar());
            LinearLayout picker = new LinearLayout(context);
            picker.setBackgroundColor(options.bgColorWheel);
            for (int i = 0; i < 6; i++) {
                wheels[i] = new WheelView(context);
                picker.addView(wheels[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            content.addView(picker);
        }
        for (int i = 0; i < 6; i++) {
            WheelView wheel = wheels[i];
            if (wheel == null) {
                continue;
            }
            wheel.setVisibility(options.type[i] ? View.VISIBLE : View.GONE);
            wheel.setCyclic(options.cyclic);
            wheel.setLabel(options.labels[i]);
            wheel.isCenterLabel(options.centerLabel);
            final int field = i;
            wheel.setOnItemSelectedListener(index -> {
                values[field] = lows[field] + index;
                updateWheels();
                if (options.timeSelectChangeListener != null) {
                    options.timeSelectChangeListener.onTimeSelectChanged(getDate());
                }
            });
        }
        setDate(options.date);
    }

    private View titleBar() {
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(options.bgColorTitle);
        TextView cancel = barText(options.textContentCancel, options.textColorCancel, 17);
        cancel.setOnClickListener(v -> dismiss());
        TextView title = barText(options.textContentTitle, options.textColorTitle, options.textSizeTitle);
        title.setGravity(Gravity.CENTER);
        TextView confirm = barText(options.textContentConfirm, options.textColorConfirm, 17);
        confirm.setOnClickListener(v -> {
            if (options.timeSelectListener != null) {
                options.timeSelectListener.onTimeSelect(getDate(), null);
            }
            dismiss();
        });
        bar.addView(cancel);
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(confirm);
        return bar;
    }

    private TextView barText(String text, int color, int sizeSp) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        int padding = (int) (context.getResources().getDisplayMetrics().density * 12);
        view.setPadding(padding, padding, padding, padding);
        return view;
    }

    /** Moves the wheels to date (now when null), kept within the range; tells no listener. */
    public void setDate(Calendar date) {
        Calendar calendar = date == null ? Calendar.getInstance() : date;
        for (int i = 0; i < 6; i++) {
            values[i] = value(calendar, i);
        }
        updateWheels();
    }

    /** Keeps each value within the range that the values before it allow, and sets the wheels to it. */
    private void updateWheels() {
        boolean atStart = true;
        boolean atEnd = true;
        for (int i = 0; i < 6; i++) {
            int low = atStart ? value(options.startDate, i) : (i == 1 || i == 2 ? 1 : 0);
            int high = atEnd ? value(options.endDate, i) : i == 2
                    ? new GregorianCalendar(values[0], values[1] - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH)
                    : MAXIMA[i];
            values[i] = Math.max(low, Math.min(high, values[i]));
            lows[i] = low;
            atStart &= values[i] == low;
            atEnd &= values[i] == high;
            if (wheels[i] != null) {
                wheels[i].setAdapter(new NumericWheelAdapter(low, high));
                wheels[i].setCurrentItem(values[i] - low);
            }
        }
    }

    /** Field i of calendar as the wheels count it (months from 1). */
    private static int value(Calendar calendar, int i) {
        return calendar.get(FIELDS[i]) + (i == 1 ? 1 : 0);
    }

    private Date getDate() {
        return new GregorianCalendar(values[0], values[1] - 1, values[2], values[3], values[4], values[5]).getTime();
    }

    public void show() {
        if (!options.isDialog && context instanceof Activity) {
            if (rootView.getParent() == null) {
                ((ViewGroup) ((Activity) context).getWindow().getDecorView()).addView(rootView,
                        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                rootView.requestFocus();
            }
            return;
        }
        if (dialog == null) {
            dialog = new Dialog(context);
            dialog.setContentView(rootView);
            dialog.setCanceledOnTouchOutside(options.cancelable);
        }
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        } else if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
    }
}
