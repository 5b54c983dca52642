// Stand-in for Android-PickerView's OnTimeSelectChangeListener (com.bigkoo.pickerview):
// TimePickerView calls it with the wheels' date each time the user moves one of its wheels.
package com.bigkoo.pickerview.listener;

import java.util.Date;

public interface OnTimeSelectChangeListener {
    void onTimeSelectChanged(Date date);
}
