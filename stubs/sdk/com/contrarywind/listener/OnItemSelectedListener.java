// Stand-in for Android-PickerView's OnItemSelectedListener (com.contrarywind): WheelView calls it
// with the new item's index when the user has scrolled or tapped to another item.
package com.contrarywind.listener;

public interface OnItemSelectedListener {
    void onItemSelected(int index);
}
