/*
 * Checks how the app's models and Converters read the server's JSON, and that the models keep
 * their fields through a Parcel. Robolectric supplies the real android.os.Parcel and org.json
 * classes the models use. Each test builds JSON inline with one random UUID as every id, then
 * asserts which items are kept or dropped and which fields become null, empty or NaN. The tests
 * that switch the default Locale rely on the @After method to put it back, so the next test sees
 * the device language again.
 */
package com.belratro.info

import android.os.Parcel
import android.os.Parcelable
import com.belratro.info.models.LoadCarrier
import com.belratro.info.models.LocationListResult
import com.belratro.info.models.Product
import com.belratro.info.models.ProductListResult
import com.belratro.info.models.StockListResult
import com.belratro.info.utils.Converters
import java.util.Locale
import java.util.UUID
import kotlinx.parcelize.parcelableCreator
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the lookups rest on: what the models take from the server's JSON and what they pass on. */
@RunWith(RobolectricTestRunner::class)
class ModelsTest {
    /**
     * The value never matters: the same random UUID goes in every JSON item so that each id
     * parses.
     */
    private val id = UUID.randomUUID().toString()
    /**
     * Read once per test instance, before any test changes the default, so that restoreLocale can
     * put it back.
     */
    private val defaultLocale = Locale.getDefault()

    @After
    fun restoreLocale() = Locale.setDefault(defaultLocale)

    /**
     * Writes the item, rewinds the parcel to position 0 so the creator reads from the start rather
     * than from the end, and recycles the parcel only after the copy is built.
     */
    private fun <T : Parcelable> roundTrip(item: T, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        item.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        return creator.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test
    fun listsSkipItemsWithoutUrls() {
        // The second item has an empty url and the third a blank client, and only p1 is expected
        // back, so a blank client drops an item just as a missing url does.
        val products = Converters.productListResultsFromJson(JSONObject("""{"results": [
            {"id": "$id", "url": "p1", "client": "c1"}, {"id": "$id", "url": "", "client": "c2"},
            {"id": "$id", "url": "p3", "client": " "}]}"""))
        assertEquals(listOf("p1"), products.map { it.url })
        // Stock is read from the "available_stock" array, not "results". The first entry has no
        // url and is dropped.
        val stock = Converters.stockListResultsFromJson(JSONObject("""{"available_stock": [
            {"id": "$id"}, {"id": "$id", "url": "s2", "quantity__sum": 4}]}"""))
        assertEquals(listOf("s2"), stock.map { it.url })
        val carriers = Converters.locationListResultsFromJson(JSONObject("""{"results": [
            {"id": "$id", "code": "LC-1", "url": "l1"}, {"id": "$id", "code": "LC-2"}]}"""))
        assertEquals(listOf("l1"), carriers.map { it.url })
        assertTrue(Converters.productListResultsFromJson(JSONObject("""{"results": []}""")).isEmpty())
        // An object without the list key gives an empty list rather than an exception.
        assertTrue(Converters.stockListResultsFromJson(JSONObject()).isEmpty())
    }

    @Test
    fun translationIsTheDeviceLanguageThenEnglishThenTheFirst() {
        val translations = JSONArray("""[{"Language_code": "DE", "name": "de"},
            {"Language_code": "EN", "name": "en"}, {"Language_code": "NL", "name": "nl"}]""")
        // Lowercase "nl" matches the entry "NL", so the language match ignores case. With "fr"
        // nothing matches, so the EN entry is taken, and without EN the first entry ("de") is
        // taken.
        Locale.setDefault(Locale("nl"))
        assertEquals("nl", Converters.getTranslationFromJson(translations)!!.getString("name"))
        Locale.setDefault(Locale("fr"))
        assertEquals("en", Converters.getTranslationFromJson(translations)!!.getString("name"))
        val withoutEnglish = JSONArray("""[{"Language_code": "DE", "name": "de"}, {"Language_code": "NL", "name": "nl"}]""")
        assertEquals("de", Converters.getTranslationFromJson(withoutEnglish)!!.getString("name"))
        // An empty array and a null array both give null.
        assertNull(Converters.getTranslationFromJson(JSONArray()))
        assertNull(Converters.getTranslationFromJson(null))
    }

    @Test
    fun productFromJsonNeedsTranslationsCarriersAndUrlAndTakesTheFirstImage() {
        val full = JSONObject("""{"id": "$id", "code": "C", "gtin": "G", "url": "u",
            "translations": [{"Language_code": "EN", "name": "N", "description": "D"}],
            "files": [{"type": "MANUAL", "file": "m"}, {"type": "PRODUCT_IMAGE", "file": "i1"}, {"type": "PRODUCT_IMAGE", "file": "i2"}],
            "on_load_carriers": [{"warehouse_location": "A", "warehouse_load_carrier": "LC", "quantity__sum": 5, "AVAILABLE": 4, "UNAVAILABLE": 1}]}""")
        // image_url is the first PRODUCT_IMAGE file: the MANUAL file m and the later image i2 are
        // both passed over.
        val product = Product.fromJson(full)!!
        assertEquals(listOf("N", "D", "G", "i1"), listOf(product.name, product.description, product.GTIN, product.image_url))
        assertEquals(listOf(5, 4, 1), product.load_carriers.single().let { listOf(it.quantity__sum, it.available, it.unavailable) })
        // batch_code is missing from the JSON and reads as "", not null.
        assertEquals("", product.load_carriers.single().batch_code)
        // The key doubles as the assertion message, so a failure names the field that was removed.
        // Each round copies full through toString so that the removals do not add up.
        for (key in listOf("translations", "on_load_carriers", "url")) {
            assertNull(key, Product.fromJson(JSONObject(full.toString()).apply { remove(key) }))
        }
        assertNull(Product.fromJson(JSONObject(full.toString()).put("translations", JSONArray())))
        // An empty on_load_carriers array still gives a product, unlike a missing one. No files
        // gives a null image_url.
        assertNull(Product.fromJson(JSONObject(full.toString()).put("files", JSONArray())
            .put("on_load_carriers", JSONArray()))!!.image_url)
    }

    @Test
    fun listItemsFromJsonNeedTheirUrls() {
        // A list item without a client is dropped, as is one whose url is blank.
        assertNull(ProductListResult.fromJson(JSONObject("""{"id": "$id", "url": "u"}""")))
        assertNull(ProductListResult.fromJson(JSONObject("""{"id": "$id", "url": " ", "client": "c"}""")))
        val product = ProductListResult.fromJson(JSONObject("""{"id": "$id", "url": "u", "client": "c"}"""))!!
        // Both names stay null until they are filled in. A client JSON without a short name then
        // sets client_name to "", not null.
        assertNull(product.product_name)
        assertNull(product.client_name)
        product.addClientNameFromClientJson(JSONObject())
        assertEquals("", product.client_name)
        assertNull(StockListResult.fromJson(JSONObject("""{"id": "$id", "url": ""}""")))
        // A stock item without quantity__sum gets NaN, not null. A null quantity only comes from
        // the constructor, as the parcel test shows.
        assertTrue(StockListResult.fromJson(JSONObject("""{"id": "$id", "url": "u"}"""))!!.quantity!!.isNaN())
        assertNull(LocationListResult.fromJson(JSONObject("""{"id": "$id", "code": "LC"}""")))
    }

    @Test
    fun modelsSurviveAParcel() {
        // The second carrier leaves every nullable field null, to check that nulls survive the
        // parcel next to set values.
        val carriers = arrayListOf(
            LoadCarrier("B1", null, "W", "A-01", "LC-1", 5, 4, 1),
            LoadCarrier(null, "S2", null, "A-02", "LC-2", null, null, null)
        )
        val product = roundTrip(Product(UUID.fromString(id), "C", "N", null, "G", carriers, "img", "u"), Product.CREATOR)
        assertEquals(listOf("C", "N", null, "G", "img", "u"),
            listOf(product.code, product.name, product.description, product.GTIN, product.image_url, product.url))
        assertEquals(listOf("B1" to 5, null to null), product.load_carriers.map { it.batch_code to it.quantity__sum })
        assertEquals("S2", product.load_carriers[1].serial_number)

        val listed = roundTrip(ProductListResult(UUID.fromString(id), "c", "u", "ACME", null), ProductListResult.CREATOR)
        // A null product_name appears in fragmentData as the text "null".
        assertEquals(mapOf("Client" to "ACME", "Product" to "null"), listed.fragmentData())
        assertNull(roundTrip(StockListResult(UUID.fromString(id), "N", null, "u"), StockListResult.CREATOR).quantity)
        assertEquals(2.5, roundTrip(StockListResult(UUID.fromString(id), "N", 2.5, "u"), StockListResult.CREATOR).quantity)
        // kotlinx.parcelize's parcelableCreator infers the creator from the LocationListResult
        // type, where the other models pass their CREATOR.
        val location = roundTrip(LocationListResult(UUID.fromString(id), "LC", "u"), parcelableCreator())
        assertEquals(listOf(id, "LC", "u"), listOf(location.id.toString(), location.code, location.url))
    }
}
