/*
 * Keeps MyApplication.isHotRun true while any activity is between onActivityStarted and
 * onActivityStopped by counting starts against stops. Android calls it only once it is registered
 * as activity lifecycle callbacks. The other callbacks do nothing.
 */
package com.solsarex.zhifutong.ui.listener

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.solsarex.zhifutong.MyApplication

/**
 * Counts the started activities, so MyApplication.isHotRun tells whether the app is in the
 * foreground.
 */
class FloatLifecycle : Application.ActivityLifecycleCallbacks {

    private var startedCount = 0

    override fun onActivityStarted(activity: Activity) {
        startedCount++
        MyApplication.isHotRun = true
    }

    override fun onActivityStopped(activity: Activity) {
        // A stop with no matching start leaves the count at 0 and isHotRun false.
        if (startedCount > 0) startedCount--
        MyApplication.isHotRun = startedCount > 0
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }
}
