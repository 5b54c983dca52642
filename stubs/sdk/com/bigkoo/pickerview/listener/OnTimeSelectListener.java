// Stand-in for Android-PickerView's OnTimeSelectListener (com.bigkoo.pickerview): TimePickerView
// calls it with the chosen date when its own confirm button is pressed.
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

public interface OnTimeSelectListener {
    void onTimeSelect(Date date, View v);
}
