// Stand-in for the part of Android around the app. Robolectric is the app's host here; this class
// does what Android's activity manager, the user's fingers and the device's other apps and
// hardware do: it launches the activities the app starts and closes those it finishes, runs the
// main looper until the app's work and network calls are done, types, taps, scans (as DataWedge on
// a Zebra device does), shows a barcode to the camera, answers the camera app's photo request, and
// tells what the top screen shows. The start command (RunApp) and the tests drive the app with it.
package stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.Camera
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.android.volley.RequestQueue
import com.belratro.core.CustomTextInput
import com.belratro.core.Http
import com.belratro.core.InfoCard
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

class AndroidHost {
    val app = RuntimeEnvironment.getApplication()
    private val screens = ArrayList<ActivityController<out Activity>>()

    /** Intents the app handed to other apps (sign-in app, camera app), oldest first. */
    val otherApps = ArrayList<Intent>()
    private var toastsSeen = 0
    private var queue: RequestQueue? = null
    private val requests = AtomicInteger()

    val top: Activity? get() = screens.lastOrNull()?.get()

    fun start(intent: Intent): Activity {
        screens.lastOrNull()?.let { if (state(it) == Lifecycle.State.RESUMED) it.pause() }
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
        screens.lastOrNull()?.let { if (state(it).isAtLeast(Lifecycle.State.STARTED)) it.stop() }
        screens += screen
        watchRequests()
        return screen.get()
    }

    /** Runs the app until its screens, requests and main looper stay still. */
    fun settle() {
        var still = 0
        while (still < 6) {
            shadowOf(Looper.getMainLooper()).idle()
            var moved = false
            while (true) {
                val intent = shadowOf(app).nextStartedActivity ?: break
                moved = true
                if (intent.component != null) start(intent) else otherApps += intent
            }
            for (screen in screens.filter { it.get().isFinishing }) {
                moved = true
                screens.remove(screen)
                if (state(screen) == Lifecycle.State.RESUMED) screen.pause()
                if (state(screen).isAtLeast(Lifecycle.State.STARTED)) screen.stop()
                screen.destroy()
                screens.lastOrNull()?.let { if (state(it) == Lifecycle.State.CREATED) it.restart().resume() }
            }
            still = if (moved || requests.get() > 0) 0 else still + 1
            Thread.sleep(40)
        }
    }

    /** Runs one line of the start command; false on quit. */
    fun command(line: String): Boolean {
        val word = line.substringBefore(" ")
        val rest = line.substringAfter(" ", "").trim()
        when (word) {
            "quit" -> return false
            "back" -> @Suppress("DEPRECATION") top?.onBackPressed()
            "click" -> views(rest.substringBefore(" "))[(rest.substringAfter(" ", "").toIntOrNull() ?: 1) - 1].apply {
                if (isFocusableInTouchMode) requestFocus()
                performClick()
            }
            "scan" -> app.sendBroadcast(Intent("com.belratro.SCAN").putExtra("com.symbol.datawedge.data_string", rest))
            "camera" -> showToCamera(rest)
            "photo" -> takePhoto()
            else -> (views(word).single() as CustomTextInput).apply {
                requestFocus()
                setText(rest)
                findViewById<EditText>(com.belratro.core.R.id.text_input_edit_text).onEditorAction(EditorInfo.IME_ACTION_DONE)
            }
        }
        settle()
        return true
    }

    /**
     * What the top screen shows: its activity, texts, buttons, inputs and cards, then the latest
     * toast if one came since the last call.
     */
    fun screen(): String {
        val lines = arrayListOf("== " + (top?.javaClass?.name?.substringAfterLast('.') ?: "(no screen)"))
        top?.window?.decorView?.let { describe(it, lines) }
        if (ShadowToast.shownToastCount() > toastsSeen) lines += "toast: " + ShadowToast.getTextOfLatestToast()
        toastsSeen = ShadowToast.shownToastCount()
        return lines.joinToString("\n")
    }

    private fun describe(view: View, lines: MutableList<String>) {
        if (view.visibility != View.VISIBLE) return
        val name by lazy { view.resources.getResourceEntryName(view.id) }
        when (view) {
            is CustomTextInput -> lines += "$name: [${view.getText()}]"
            is InfoCard -> lines += texts(view).let { t -> (0 until t.size / 2).joinToString(", ", "{ ", " }") { "${t[it]}: ${t[it + t.size / 2]}" } }
            is Button -> lines += "($name: ${view.text})"
            is TextView -> if (view.text.isNotBlank()) lines += view.text.toString()
            is ViewGroup -> (0 until view.childCount).forEach { describe(view.getChildAt(it), lines) }
        }
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun views(idName: String): List<View> {
        val id = app.resources.getIdentifier(idName, "id", app.packageName)
        fun find(view: View): List<View> = (if (view.id == id) listOf(view) else emptyList()) +
            if (view is ViewGroup) (0 until view.childCount).flatMap { find(view.getChildAt(it)) } else emptyList()
        return find(top!!.window.decorView)
    }

    /** A frame of the back camera's preview that shows the code as a QR code. */
    private fun showToCamera(code: String) {
        val scanner = top!!.javaClass.getDeclaredField("codeScanner").apply { isAccessible = true }.get(top)
        val camera = scanner.javaClass.getDeclaredField("device").apply { isAccessible = true }.get(scanner) as Camera
        val size = camera.parameters.previewSize
        val matrix = MultiFormatWriter().encode(code, BarcodeFormat.QR_CODE, size.width, size.height)
        val frame = ByteArray(size.width * size.height * 3 / 2) { 128.toByte() }
        for (y in 0 until size.height) for (x in 0 until size.width) {
            frame[y * size.width + x] = if (matrix[x, y]) 0 else 255.toByte()
        }
        shadowOf(camera).invokePreviewCallback(frame)
    }

    /** The camera app: writes a photo where the request asks and reports RESULT_OK. */
    private fun takePhoto() {
        val request = otherApps.last { it.action == MediaStore.ACTION_IMAGE_CAPTURE }
        @Suppress("DEPRECATION")
        val output = request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        app.contentResolver.openOutputStream(output)!!.use {
            Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 120, 40)) }
                .compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        shadowOf(top!!).receiveResult(request, Activity.RESULT_OK, Intent())
    }

    private fun watchRequests() {
        val current = try { Http.queue } catch (e: UninitializedPropertyAccessException) { return }
        if (current === queue) return
        queue = current
        current.addRequestEventListener { _, event ->
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) requests.incrementAndGet()
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) requests.decrementAndGet()
        }
    }

    private fun state(screen: ActivityController<out Activity>) = (screen.get() as LifecycleOwner).lifecycle.currentState
}
