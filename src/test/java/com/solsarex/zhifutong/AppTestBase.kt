package com.solsarex.zhifutong

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.core.content.FileProvider
import backend.Server
import cn.jiguang.verifysdk.api.JVerificationInterface
import cn.solsarex.android.common.util.SpUtils
import com.iflytek.cloud.SpeechUtility
import com.solsarex.zhifutong.utils.ClickUtils
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream

/**
 * The app as a phone runs it, under Robolectric, against the backend replacement on a free port
 * (the app's base-URL setting points at it). Screens are started from the intents the app sends.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "zh-rCN-w360dp-h720dp-xhdpi")
abstract class AppTestBase {

    lateinit var server: Server
    val app: MyApplication get() = RuntimeEnvironment.getApplication() as MyApplication

    @Before
    fun startBackend() {
        // Port 0 lets the system pick a free port, so runs side by side don't collide.
        server = Server.start(0)
        useBackend(server.port)
    }

    /**
     * Each test is a new process: what the SDKs and libraries keep in statics (a started SDK, the
     * event bus with the screens an earlier test left registered, FileProvider's roots, the
     * double-tap guard's last click) is gone.
     */
    @Before
    fun freshProcess() {
        // The fields are private and are opened by reflection; a renamed field fails here with
        // NoSuchFieldException.
        fun reset(cls: Class<*>, field: String) = cls.getDeclaredField(field).apply { isAccessible = true }
        reset(JVerificationInterface::class.java, "initSuccess").set(null, false)
        reset(SpeechUtility::class.java, "utility").set(null, null)
        reset(EventBus::class.java, "defaultInstance").set(null, null)
        (reset(FileProvider::class.java, "sCache").get(null) as MutableMap<*, *>).clear()
        // 0 makes a test's first tap count whatever the clock reads.
        reset(ClickUtils::class.java, "lastClickTime").setLong(null, 0)
    }

    /**
     * As when the process ends: the screens' background work (timers, polling, requests) stops, and
     * what it still hands the main thread arrives within this test, not in the next one's start;
     * the RxJava hooks a test set go too.
     */
    @After
    fun stopBackend() {
        // Both RxJava 2 and 3 are in use, so each is reset and stopped.
        io.reactivex.plugins.RxJavaPlugins.reset()
        io.reactivex.rxjava3.plugins.RxJavaPlugins.reset()
        io.reactivex.schedulers.Schedulers.shutdown()
        io.reactivex.rxjava3.schedulers.Schedulers.shutdown()
        // The server stops before settling, so requests still in flight fail now and their answers
        // land within this test.
        server.stop()
        settle(300)
        // The schedulers are static; left shut down, the next test's background work would have
        // none.
        io.reactivex.schedulers.Schedulers.start()
        io.reactivex.rxjava3.schedulers.Schedulers.start()
    }

    /** Points the app at the backend on this port, as the server switch does. */
    fun useBackend(port: Int) {
        val url = "http://127.0.0.1:$port"
        SpUtils.put("sp_base_url", url)
        MyApplication.BASE_URL = url
    }

    /** Runs the main looper until [done] holds; network answers arrive from other threads. */
    fun waitUntil(what: String = "condition", timeoutMs: Long = 30000, done: () -> Boolean) {
        // Wall clock, not the looper's: answers come from real threads, and the 20 ms sleep lets
        // them arrive between idles.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Lets pending requests answer: idles until the main looper stays empty for a while. */
    fun settle(ms: Long = 600) {
        // Always runs the full ms, however early the looper empties.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /** Starts the screen that [from] asked for, as the system would. */
    fun next(from: Activity): Activity {
        var intent: Intent? = null
        waitUntil("${from.javaClass.simpleName} to start a screen") {
            // nextStartedActivity takes the intent off the queue, so each call sees the next
            // screen asked for.
            intent = shadowOf(from).nextStartedActivity; intent != null
        }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent!!.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    inline fun <reified T : Activity> nextIs(from: Activity): T {
        val screen = next(from)
        if (screen !is T) throw AssertionError("expected ${T::class.java.simpleName}, got ${screen.javaClass.simpleName}")
        return screen
    }

    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

    fun waitToast(text: String) = waitUntil("toast $text") { lastToast() == text }

    /** Types into a field; the screens watch their fields through the main looper. */
    fun Activity.type(id: Int, text: String?) {
        findViewById<TextView>(id).text = text
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()

    /** Saves what the screen shows: the activity's window and the dialogs over it. */
    fun screenshot(activity: Activity, name: String): File {
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        // At least 1 pixel: createBitmap throws on a zero size, as before layout.
        val w = root.width.coerceAtLeast(1)
        val h = root.height.coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        // Dialogs are drawn in the order shown, each over the dim of those below it.
        for (dialog in ShadowDialog.getShownDialogs().filter { it.isShowing }) {
            val window = dialog.window ?: continue
            val view = window.decorView
            if (window.attributes.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                // A dimAmount of 0.5 gives alpha 127.
                canvas.drawColor(Color.argb((255 * window.attributes.dimAmount).toInt(), 0, 0, 0))
            }
            val gravity = window.attributes.gravity
            // Always centred across; only the vertical gravity is honoured.
            val x = (w - view.width) / 2f
            val y = when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
                Gravity.BOTTOM -> (h - view.height).toFloat()
                Gravity.TOP -> 0f
                else -> (h - view.height) / 2f
            }
            canvas.save()
            canvas.translate(x, y)
            view.draw(canvas)
            canvas.restore()
        }
        // The screens.dir system property overrides the folder.
        val dir = File(System.getProperty("screens.dir") ?: "target/screens").apply { mkdirs() }
        val file = File(dir, "$name.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
