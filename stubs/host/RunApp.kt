// The start command's host program: runs the app on Robolectric (its host here) against the
// replacement warehouse server, opened as the sign-in app opens it, on a Zebra handheld with a
// back camera, and drives it one typed line at a time (see README), printing the top screen.
package stubs

import android.Manifest
import android.content.Intent
import android.hardware.Camera
import com.belratro.info.MainActivity
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowCamera

object RunApp {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(AppSession::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
class AppSession {
    @Test
    fun run() {
        val server = WarehouseServer(SERVER_TOKEN, port = Integer.getInteger("port", 0))
        val host = AndroidHost()
        ShadowBuild.setManufacturer("Zebra Technologies")
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA)
        println("warehouse server at ${server.url}")
        host.start(signInIntent(host, server.url, System.getProperty("token", SERVER_TOKEN)))
        host.settle()
        println(host.screen())
        for (line in generateSequence { readLine() }.map { it.trim() }.filter { it.isNotEmpty() }) {
            if (!host.command(line)) break
            println(host.screen())
        }
        server.stop()
    }

    companion object {
        const val SERVER_TOKEN = "warehouse-demo-token"

        /** MainActivity as the sign-in app opens it, with the credential extras. */
        fun signInIntent(host: AndroidHost, apiUrl: String, token: String): Intent =
            Intent(host.app, MainActivity::class.java)
                .putExtra("saved_account", "demo").putExtra("saved_email", "demo@example.com")
                .putExtra("saved_token", token).putExtra("saved_root_url", apiUrl)
                .putExtra("saved_logged_in", true)
    }
}
