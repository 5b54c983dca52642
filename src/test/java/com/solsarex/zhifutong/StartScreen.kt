package com.solsarex.zhifutong

import android.app.Activity
import backend.Server
import org.junit.Test
import org.robolectric.Robolectric

/**
 * The start command (README): starts the backend replacement on the app's default address
 * (127.0.0.1:8127, or -Dbackend.port), launches the app from the manifest's launcher intent, as
 * a phone's launcher does, and saves a PNG of the screen it shows. Not part of the test run.
 */
class StartScreen : AppTestBase() {

    @Test
    fun start() {
        // Moved to the fixed port; the base's @After stops the server started here.
        server.stop()
        server = Server.start(Integer.getInteger("backend.port", 8127))
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<Activity>
        val screen = Robolectric.buildActivity(cls, launch).setup().get()
        // A longer settle gives the first screen's startup requests time to answer before the
        // picture.
        settle(1500)
        val png = screenshot(screen, "start").absoluteFile
        println("The app shows ${screen.javaClass.simpleName}; screen saved to $png")
    }
}
