// Stand-in for Android-PickerView's CustomListener (com.bigkoo.pickerview): TimePickerView hands it
// the caller's own layout (TimePickerBuilder.setLayoutRes) once inflated, to bind its views.
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface CustomListener {
    void customLayout(View v);
}
