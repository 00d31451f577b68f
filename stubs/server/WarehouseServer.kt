// Stand-in for the warehouse server's REST API, which can't be had here. A small HTTP server on
// 127.0.0.1 that answers the calls the app makes, working each answer out from warehouse.json
// (clients, products, locations, load carriers and stock lines) and what was posted since it
// started. Every API call needs "Authorization: Token <the token it was started with>" (401
// otherwise); the files it serves (product images) need none, as they are fetched as plain urls.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class WarehouseServer(
    private val token: String,
    dataFile: File = File("stubs/server/warehouse.json"),
    port: Int = 0
) {
    private val data = JSONObject(dataFile.readText())
    /**
     * Port 0 lets the system pick a free port. url is a getter, so it reports the port actually
     * bound.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    /** Files served under /files/, by name, and each product's files as (type, name). */
    private val files = HashMap<String, ByteArray>()
    private val productFiles = HashMap<String, MutableList<Pair<String, String>>>()

    /** The add_vas posts received: path, type and value of each. */
    val vasPosts = ArrayList<JSONObject>()

    init {
        for (product in list("products")) {
            // Products without an image are skipped. The image is read from the folder holding the
            // data file, so a missing file makes the constructor throw.
            val image = product.optString("image").ifEmpty { continue }
            files[image] = File(dataFile.parentFile, image).readBytes()
            productFiles.getOrPut(product.getString("id")) { ArrayList() } += "PRODUCT_IMAGE" to image
        }
        // Closing in finally ends every exchange, even when respond throws while writing the
        // answer.
        server.createContext("/") { exchange -> try { respond(exchange) } finally { exchange.close() } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun respond(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        // Pieces without "=" are dropped and only values are URL-decoded. For a repeated key, the
        // last value wins.
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        // The order of the cases matters: /files/ comes before the token check, so files need no
        // token, and POSTs are handled only once the token matches. Any exception thrown while
        // working out an answer becomes a 400.
        val (status, body) = try {
            when {
                path.startsWith("/files/") -> files[path.removePrefix("/files/")]?.let { 200 to it } ?: notFound
                exchange.requestHeaders.getFirst("Authorization") != "Token $token" ->
                    401 to JSONObject().put("detail", "Invalid token.")
                exchange.requestMethod == "POST" -> post(path, JSONObject(String(exchange.requestBody.readBytes())))
                else -> get(path, query)?.let { 200 to it } ?: notFound
            }
        } catch (e: Exception) {
            400 to JSONObject().put("detail", "Malformed request: ${e.message}")
        }
        // File bytes are sent as they are, and anything else is sent as its JSON text.
        val bytes = body as? ByteArray ?: body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", if (body is ByteArray) "application/octet-stream" else "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private val notFound get() = 404 to JSONObject().put("detail", "Not found.")

    private fun get(path: String, query: Map<String, String>): JSONObject? {
        // For example, "/api/v1/products/product/P1/" trims and splits into five parts. The first
        // four form the route and P1 becomes {id}, with or without the trailing slash. Paths of
        // more than five parts get null, and so a 404.
        val parts = path.trim('/').split("/")
        val id = parts.getOrNull(4)
        if (parts.size > 5) return null
        return when (parts.take(4).joinToString("/") + if (id == null) "" else "/{id}") {
            "api/v1/products/product" -> results(list("products").filter { it.getString("code") == query["code"] }.map {
                JSONObject().put("id", it.getString("id")).put("url", productUrl(it)).put("client", clientUrl(it))
                    .put("translations", it.getJSONArray("translations"))
            })
            "api/v1/products/product/{id}" -> find("products", "id", id)?.let { productDetail(it) }
            "api/v1/clients/client/{id}" -> find("clients", "id", id)?.let {
                JSONObject().put("id", id).put("short_name", it.getString("short_name"))
            }
            "api/v1/inventory/loadcarrier" -> {
                // on_locations carries a location id, but carriers store the location code, so the
                // id is turned into its code first. An unknown id matches no carrier.
                val location = list("locations").find { it.getString("id") == query["on_locations"] }
                results(list("load_carriers").filter {
                    if ("on_locations" in query) it.getString("location") == location?.getString("code")
                    else it.getString("code") == query["code"]
                }.map { JSONObject().put("id", it.getString("id")).put("code", it.getString("code")).put("url", carrierUrl(it)) })
            }
            "api/v1/inventory/loadcarrier/{id}" -> find("load_carriers", "id", id)?.let { carrier ->
                val stock = stockOf("load_carrier", carrier.getString("code")).filter { it.getString("status") == "AVAILABLE" }
                JSONObject().put("id", id).put("code", carrier.getString("code")).put("url", carrierUrl(carrier))
                    .put("available_stock", JSONArray(stock.groupBy { it.getString("product") }.map { (productId, lines) ->
                        val product = find("products", "id", productId)!!
                        JSONObject().put("id", productId).put("url", productUrl(product))
                            .put("translations", product.getJSONArray("translations"))
                            .put("quantity__sum", lines.sumOf { it.getInt("quantity") })
                    }))
            }
            "api/v1/warehousing/warehouselocation" -> results(list("locations").filter { it.getString("code") == query["code"] })
            else -> null
        }
    }

    private fun post(path: String, body: JSONObject): Pair<Int, Any> {
        val parts = path.trim('/').split("/")
        val product = find("products", "id", parts.getOrNull(4))
        return when {
            // The path must match exactly, including the trailing slash, and the product id must
            // exist in the data.
            product != null && path == "/api/v1/products/product/${parts[4]}/add_file/" -> {
                val file = body.getString("file")
                require(file.startsWith("data:") && ";base64," in file) { "file is no base64 data URI" }
                // The name is the product id, the count of files served so far, and the text
                // between the first "/" and ";". For example, "data:image/jpeg;base64,..." with 3
                // files already served gives "P1-3.jpeg".
                val name = "${parts[4]}-${files.size}.${file.substringAfter("/").substringBefore(";")}"
                // The MIME decoder accepts base64 that is broken into lines.
                files[name] = Base64.getMimeDecoder().decode(file.substringAfter(";base64,"))
                val type = body.getString("type")
                productFiles.getOrPut(parts[4]) { ArrayList() } += type to name
                // The new file also goes into productFiles, so later product details list it under
                // its absolute url.
                201 to JSONObject().put("type", type).put("file", "$url/files/$name")
            }
            // This matches paths such as /api/v1/orderline/L1/add_vas/, which split into six
            // parts. The post is only recorded in vasPosts, and its type and value are copied as
            // given.
            parts.size == 6 && parts[3] in listOf("orderaction", "orderline") && parts[5] == "add_vas" -> {
                vasPosts += JSONObject().put("path", path).put("type", body.get("type")).put("value", body.get("value"))
                201 to JSONObject()
            }
            else -> notFound
        }
    }

    private fun productDetail(product: JSONObject): JSONObject {
        val id = product.getString("id")
        // Each load carrier holding this product gives one entry. For example, 3 AVAILABLE and 2
        // UNAVAILABLE give quantity__sum 5, AVAILABLE 3 and UNAVAILABLE 2. Lines of any other
        // status count only in quantity__sum.
        val carriers = stockOf("product", id).groupBy { it.getString("load_carrier") }.map { (code, lines) ->
            val carrier = find("load_carriers", "code", code)!!
            // A null status sums every line of the carrier.
            fun sum(status: String?) = lines.filter { status == null || it.getString("status") == status }.sumOf { it.getInt("quantity") }
            // batch_code and serial_number are always empty strings.
            JSONObject().put("batch_code", "").put("serial_number", "").put("warehouse", carrier.getString("warehouse"))
                .put("warehouse_location", carrier.getString("location")).put("warehouse_load_carrier", code)
                .put("quantity__sum", sum(null)).put("AVAILABLE", sum("AVAILABLE")).put("UNAVAILABLE", sum("UNAVAILABLE"))
        }
        return JSONObject().put("id", id).put("code", product.getString("code")).put("gtin", product.getString("gtin"))
            .put("url", productUrl(product)).put("translations", product.getJSONArray("translations"))
            .put("files", JSONArray(productFiles[id].orEmpty().map { (type, name) ->
                JSONObject().put("type", type).put("file", "$url/files/$name")
            }))
            .put("on_load_carriers", JSONArray(carriers))
    }

    /**
     * The array is read from data on every call. Posts never change data: they only add to files,
     * productFiles and vasPosts.
     */
    private fun list(name: String): List<JSONObject> = data.getJSONArray(name).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /**
     * Gives the first match. A null value matches nothing, since getString never returns null.
     */
    private fun find(name: String, key: String, value: String?) = list(name).find { it.getString(key) == value }

    private fun stockOf(key: String, value: String) = list("stock").filter { it.getString(key) == value }

    private fun results(items: List<JSONObject>) = JSONObject().put("results", JSONArray(items))

    /**
     * These urls end with "/" and follow the routes that get parses, so the app can fetch them
     * back from this server.
     */
    private fun productUrl(product: JSONObject) = "$url/api/v1/products/product/${product.getString("id")}/"

    private fun clientUrl(product: JSONObject) = "$url/api/v1/clients/client/${product.getString("client")}/"

    private fun carrierUrl(carrier: JSONObject) = "$url/api/v1/inventory/loadcarrier/${carrier.getString("id")}/"
}
