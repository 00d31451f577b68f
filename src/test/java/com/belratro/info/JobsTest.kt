/*
 * Runs the app's jobs end to end through an AndroidHost. startApp opens MainActivity with a
 * sign-in intent pointing at a WarehouseServer. host.command types into fields, clicks, goes back,
 * scans or supplies camera results, and assertScreen looks for expected fragments in
 * host.screen(), the text of what is shown. host.settle() follows steps that start work which
 * finishes later. Camera permission is granted before each test and the server stopped after it;
 * tests about permissions or failures deny the permission or stop the server themselves.
 */
package com.belratro.info

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.hardware.Camera
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import com.belratro.core.Http
import com.belratro.info.utils.CircleImageView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowCamera
import stubs.AndroidHost
import stubs.AppSession
import stubs.WarehouseServer
import kotlin.math.hypot

/** The app's jobs, run from MainActivity against the replacement server. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    /**
     * startApp signs in with this same token by default, so requests are accepted unless a test
     * passes another.
     */
    private val server = WarehouseServer(AppSession.SERVER_TOKEN)
    private val host = AndroidHost()

    @Before
    fun grantCamera() = shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA)

    @After
    fun stopServer() = server.stop()

    /**
     * Returns the activity the intent started, after pending work has settled.
     */
    private fun startApp(token: String = AppSession.SERVER_TOKEN, url: String = server.url) =
        host.start(AppSession.signInIntent(host, url, token)).also { host.settle() }

    /**
     * A failing check names the missing fragment and prints the whole screen text.
     */
    private fun assertScreen(vararg parts: String) {
        val screen = host.screen()
        parts.forEach { assertTrue("'$it' not in\n$screen", it in screen) }
    }

    /**
     * Exactly one header_title must exist; single() throws otherwise.
     */
    private fun titleIsWhite() =
        (host.views("header_title").single() as TextView).currentTextColor == Color.WHITE

    @Test
    fun job1_startSavesTheCredentialsOrAsksForLogin() {
        // Signing in stores the API URL, the e-mail and the logged-in flag in the shared
        // preferences, and makes Http send the token as an Authorization header.
        startApp(token = "token-1")
        val prefs = host.app.getSharedPreferences(host.app.getString(com.belratro.core.R.string.preference_file_key), 0)
        assertEquals(server.url, prefs.getString(host.app.getString(R.string.saved_api_url_key), null))
        assertEquals("demo@example.com", prefs.getString(host.app.getString(com.belratro.core.R.string.saved_email_key), null))
        assertTrue(prefs.getBoolean(host.app.getString(R.string.saved_logged_in_key), false))
        assertEquals("Token token-1", Http.getHeaders(host.app)["Authorization"])
        assertScreen("== MainActivity", "Belratro Info v2.0.23")

        // With an empty token the app opens the login link in another app and finishes itself.
        val withoutToken = startApp(token = "")
        assertEquals(Uri.parse("belratro://login"), host.otherApps.single().data)
        assertTrue(withoutToken.isFinishing)
    }

    @Test
    fun job1_cameraPermissionIsAskedThenRestartsOrCloses() {
        shadowOf(host.app).denyPermissions(Manifest.permission.CAMERA)
        // While camera permission is denied, starting the app asks for it.
        val asking = startApp()
        assertEquals(Manifest.permission.CAMERA, shadowOf(asking).lastRequestedPermission.requestedPermissions.single())
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA)
        // A granted answer restarts the screen, so a new activity is on top with an empty
        // sku_input.
        asking.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        host.settle()
        assertNotSame(asking, host.top)
        assertScreen("== MainActivity", "sku_input: []")

        shadowOf(host.app).denyPermissions(Manifest.permission.CAMERA)
        val denied = startApp()
        // A denied answer finishes the activity.
        denied.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(denied.isFinishing)
    }

    @Test
    fun job2_productLookupOpensTheProductTheClientChoiceOrAnError() {
        startApp()
        // A code with one product opens its screen directly. NUT-M6 matches two products, so a
        // client is picked first, and a code with no match stays on MainActivity with a message.
        host.command("sku_input BOLT-M6")
        assertScreen("== ProductActivity", "{ naam: Bolt M6, code: BOLT-M6, GTIN: 8710000000011")
        host.command("back")
        host.command("sku_input NUT-M6")
        assertScreen("== ListActivity\$ClientChoose", "Choose a client",
            "{ Client: ACME, Product: Nut M6 }", "{ Client: Globex, Product: Nut M6 stainless }")
        host.command("back")
        host.command("sku_input NOPE")
        assertScreen("== MainActivity", "No results found")
    }

    @Test
    fun job3_loadCarrierLookupListsItsStockOrToastsWhenEmpty() {
        startApp()
        // A load carrier with stock lists its products; LC-0003 has none, so a toast is shown and
        // the screen stays.
        host.command("loadcarrier_input LC-0001")
        assertScreen("== ListActivity\$LoadCarrierInfo", "Products on this load carrier",
            "{ Product: Bolt M6, Stock: 40.0 }", "{ Product: Nut M6, Stock: 100.0 }")
        host.command("back")
        host.command("loadcarrier_input LC-0003")
        assertScreen("== MainActivity", "toast: No products on this load carrier")
    }

    @Test
    fun job4_locationLookupListsItsLoadCarriersOrToastsWhenEmpty() {
        startApp()
        host.command("location_input A-01-01")
        assertScreen("== ListActivity\$LocationInfo", "{ Ladingdrager: LC-0001 }", "{ Ladingdrager: LC-0002 }")
        // Picking a load carrier from the location's list opens its stock, which differs from
        // LC-0001's.
        host.command("click linear_layout 2")
        assertScreen("== ListActivity\$LoadCarrierInfo", "{ Product: Bolt M6, Stock: 12.0 }", "{ Product: Nut M6 stainless, Stock: 30.0 }")
        host.command("back")
        host.command("back")
        host.command("location_input C-09-09")
        assertScreen("== MainActivity", "toast: No load carriers on this location")
    }

    @Test
    fun job5_aTapOnACardShowsProgressThenOpensItsScreen() {
        startApp()
        host.command("sku_input NUT-M6")
        // Clicking without settling shows the progress indicator visible while the lookup is still
        // running; after settling, the product screen is shown.
        host.views("linear_layout")[1].performClick()
        assertEquals(View.VISIBLE, host.views("lookup_progress").single().visibility)
        host.settle()
        assertScreen("== ProductActivity", "Nut M6 stainless")
    }

    @Test
    fun job6_productScreenShowsStockAndImageAndBrowsesTheListAroundBothEnds() {
        startApp()
        host.command("loadcarrier_input LC-0001")
        // The product screen lists stock for every place the product lies, not only the load
        // carrier it was opened from.
        host.command("click linear_layout 1")
        assertScreen("Bolt M6", "{ Locatie: A-01-01, Ladingdrager: LC-0001, Aantal: 45 }",
            "{ Locatie: A-01-01, Ladingdrager: LC-0002, Aantal: 12 }")
        assertTrue(titleIsWhite())
        // Bolt M6 is first of LC-0001's two products, so left wraps to the last one, Nut M6, which
        // has no image, and right wraps back.
        host.command("click left_btn")
        assertScreen("== ProductActivity", "No image", "{ naam: Nut M6,")
        host.command("click right_btn")
        assertScreen("{ naam: Bolt M6,")
        host.command("back")
        host.command("back")
        // A product without stock says so.
        host.command("sku_input WASHER-8")
        assertScreen("Washer 8 mm", "No stock")
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun job6_onA360dpHandheldTheHeaderButtonsFitAndTheTitleLiesOnTheImage() {
        // The view's rectangle in screen coordinates.
        fun box(name: String) = host.views(name).single().let { view ->
            IntArray(2).also { view.getLocationOnScreen(it) }.let { Rect(it[0], it[1], it[0] + view.width, it[1] + view.height) }
        }
        startApp()
        host.command("loadcarrier_input LC-0001")
        host.command("click linear_layout 1")
        // Each header button must be at least 48 wide, end within the 360 screen width and keep
        // its label on one line.
        for (name in listOf("back_btn", "left_btn", "right_btn", "camera_btn2")) {
            val button = box(name)
            assertTrue(name, button.width() >= 48 && button.right <= 360 && (host.views(name).single() as TextView).lineCount == 1)
        }
        // The image is a disc centred in the frame, its radius half the frame's height.
        val frame = box("circleFrame")
        val title = box("header_title")
        // The title's farthest corner from the frame's centre, as x and y distances; if that
        // corner lies inside the disc, the whole title does.
        val farthestX = maxOf(frame.centerX() - title.left, title.right - frame.centerX())
        val farthestY = maxOf(frame.centerY() - title.top, title.bottom - frame.centerY())
        assertTrue(titleIsWhite() && hypot(farthestX.toDouble(), farthestY.toDouble()) < frame.height() / 2)
        host.command("click left_btn")
        // For a product without an image, the title and the "No image" text must not overlap.
        assertFalse(Rect.intersects(box("header_title"), box("no_image_txt")))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun job6_anImageSetBeforeTheFirstLayoutIsDrawnCentredInTheViewsDisc() {
        val image = CircleImageView(host.app, null)
        // Wider in proportion than the view: quarters red, blue (top) and green, yellow (bottom).
        image.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply {
            Canvas(this).apply {
                clipRect(0, 0, 100, 100); drawColor(Color.RED); clipRect(0, 50, 100, 100); drawColor(Color.GREEN)
            }
            Canvas(this).apply {
                clipRect(100, 0, 200, 100); drawColor(Color.BLUE); clipRect(100, 50, 200, 100); drawColor(Color.YELLOW)
            }
        })
        // The bitmap was set before any layout, so the drawing has to use the size given here.
        image.layout(0, 0, 100, 100)
        val drawn = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).also { image.draw(Canvas(it)) }
        // Each quarter of the bitmap lands in the matching quarter of the disc, and the corner
        // pixel (5, 5), outside the disc, stays transparent.
        assertEquals(listOf(Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW, Color.TRANSPARENT),
            listOf(30 to 30, 70 to 30, 30 to 70, 70 to 70, 5 to 5).map { drawn.getPixel(it.first, it.second) })
    }

    @Test
    fun job7_aPhotoIsShownAndUploadedOrItsErrorToasted() {
        startApp()
        host.command("sku_input WASHER-8")
        shadowOf(host.app).denyPermissions(Manifest.permission.CAMERA)
        // Without the permission, the camera button asks for it with request code 200; granting it
        // then launches the camera app with an output URI under the app's own provider authority.
        host.command("click camera_btn2")
        assertEquals(200, shadowOf(host.top).lastRequestedPermission.requestCode)
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA)
        host.top!!.onRequestPermissionsResult(200, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        host.settle()
        @Suppress("DEPRECATION")
        val output = host.otherApps.last().getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.belratro.info.provider", output.authority)
        // The photo command supplies the picture; the product then shows it, and reopening the
        // product still gives a white title.
        host.command("photo")
        assertFalse("No image" in host.screen())
        host.command("back")
        host.command("sku_input WASHER-8")
        assertTrue(titleIsWhite())

        // With the server stopped, a second photo cannot be uploaded, and the unreachable message
        // is toasted.
        server.stop()
        host.command("click camera_btn2")
        host.command("photo")
        assertScreen("toast: Server could not be reached")
    }

    @Test
    fun job8_aCodeShownToTheCameraFillsItsFieldAndRunsTheLookup() {
        // A back-facing camera is registered so the scanner screen has a camera to open.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        startApp()
        host.command("click scan_location_barcode_btn")
        assertScreen("== CameraBarcodeScannerActivity")
        // The decoded code is handed back to MainActivity, which fills the location field and runs
        // its lookup.
        host.command("camera A-01-01")
        assertScreen("== ListActivity\$LocationInfo", "{ Ladingdrager: LC-0001 }")
    }

    @Test
    fun job9_aHandheldScanFillsTheFocusedFieldElseNoScanner() {
        startApp()
        // Under the default manufacturer no scanner matches, so the app says there is none.
        assertScreen("toast: No scanner on this device")
        ShadowBuild.setManufacturer("Zebra Technologies")
        startApp()
        // Focusing the load carrier field makes a hardware scan fill it and run its lookup.
        host.command("click loadcarrier_input")
        host.command("scan LC-0001")
        assertScreen("== ListActivity\$LoadCarrierInfo", "{ Product: Bolt M6, Stock: 40.0 }")
    }

    @Test
    fun job10_failuresShowTheirMessage() {
        // A refused token and an unreachable server each show their own message.
        startApp(token = "wrong")
        host.command("sku_input BOLT-M6")
        assertScreen("Server refused the credentials")
        server.stop()
        host.command("sku_input BOLT-M6")
        assertScreen("Server could not be reached")
    }
}
