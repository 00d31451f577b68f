package com.belratro.info

import android.Manifest
import android.content.Intent
import android.hardware.Camera
import android.widget.TextView
import com.belratro.core.CameraBarcodeScannerActivity
import com.belratro.info.models.Product
import com.belratro.info.models.StockListResult
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun grantCamera() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    @Test
    fun mainOpensWithCredentialsOrAsksForLogin() {
        val signedIn = Intent(app, MainActivity::class.java)
            .putExtra("saved_token", "secret").putExtra("saved_root_url", "http://127.0.0.1:9")
        val main = Robolectric.buildActivity(MainActivity::class.java, signedIn).setup().get()
        listOf(
            R.id.sku_input, R.id.loadcarrier_input, R.id.location_input, R.id.scan_sku_barcode_btn,
            R.id.scan_loadcarrier_barcode_btn, R.id.scan_location_barcode_btn
        ).forEach { assertNotNull(main.findViewById(it)) }
        assertEquals("Belratro Info v2.0.23", main.findViewById<TextView>(R.id.sub_info_txt).text)

        val signedOut = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)
            .putExtra("saved_token", "")).setup().get()
        assertEquals("belratro://login", shadowOf(signedOut).nextStartedActivity.dataString)
        assertTrue(signedOut.isFinishing)
    }

    @Test
    fun otherScreensOpenWithTheirLayouts() {
        val product = Product(UUID.randomUUID(), "P1", "Bolt", "", "", arrayListOf(), null, "http://x/p/1/")
        val productScreen = Robolectric.buildActivity(
            ProductActivity::class.java, Intent(app, ProductActivity::class.java).putExtra("product", product)
        ).setup().get()
        assertEquals("Bolt", productScreen.findViewById<TextView>(com.belratro.core.R.id.header_title).text)

        val items = arrayListOf(StockListResult(UUID.randomUUID(), "Bolt", 3.0, "http://x/p/1/"))
        val list = Robolectric.buildActivity(
            ListActivity.LoadCarrierInfo::class.java,
            Intent(app, ListActivity.LoadCarrierInfo::class.java).putExtra("items", items)
        ).setup().get()
        assertEquals(1, list.findViewById<android.view.ViewGroup>(R.id.fragment_container).childCount)

        val info = Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK }
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, info)
        val scanner = Robolectric.buildActivity(CameraBarcodeScannerActivity::class.java).setup().get()
        assertNotNull(scanner.findViewById(com.belratro.core.R.id.scanner_view))
    }
}
