/*
 * Shows one product's details, stock rows and image, and lets the user step through a list of
 * products and attach a new photo. onCreate reads the product and an optional URL list from the
 * intent extras, fills the views and wires the buttons. It loads the stored image on a background
 * thread and posts the outcome back to the UI thread. Next/previous fetches the neighbouring
 * product, opens a fresh ProductActivity with the same URL list and finishes this one. The photo
 * path is: permission check, then capturePhoto, then onActivityResult, then uploadImage; mUri
 * carries the output file from capturePhoto to onActivityResult.
 */
package com.belratro.info

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.graphics.drawable.DrawableCompat

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.belratro.core.Http
import com.belratro.core.InfoCard
import com.belratro.core.StringUtils
import com.belratro.info.models.Product
import com.belratro.info.utils.CircleImageView
import com.belratro.info.utils.Converters

import java.io.ByteArrayOutputStream
import java.io.File

import org.json.JSONObject

import unnamed.LoadCarrierInfoAdapter

class ProductActivity : AppCompatActivity() {

    private lateinit var product: Product
    private lateinit var backBtn: Button
    private lateinit var navigateLeftBtn: Button
    private lateinit var navigateRightBtn: Button
    private lateinit var imageBtn: Button
    private lateinit var noStockTxt: TextView
    private lateinit var noImageTxt: TextView
    private lateinit var circleImageView: CircleImageView
    /**
     * Ordered product URLs used for wrap-around navigation; null hides both arrows and is passed
     * on unchanged to the next screen.
     */
    private var urls: ArrayList<String>? = null

    /**
     * Request codes matched in onActivityResult to tell which started activity is returning.
     */
    private val OPERATION_CAPTURE_PHOTO = 1
    private val OPERATION_CHOOSE_PHOTO = 2
    /**
     * Set by capturePhoto to the file the camera writes into and read back in onActivityResult, so
     * a capture must have started in this instance before a result arrives.
     */
    private var mUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product)

        // "product" must be present: the non-null assertion throws when the intent has no extras,
        // and the cast fails if the value is not a Product.
        product = (intent.extras!!["product"]) as Product
        urls = intent.extras!!["urls"] as ArrayList<String>?

        val white = resources.getColor(R.color.white)
        window.statusBarColor = white
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        val headerTitle = findViewById<TextView>(com.belratro.core.R.id.header_title)
        headerTitle.setTextColor(getColor(R.color.white))
        headerTitle.text = product.name

        // Black is the title colour when there is no image; it is set to white again only after a
        // product image has loaded.
        headerTitle.setTextColor(getColor(R.color.black))
        val infoCard = findViewById<InfoCard>(R.id.info_card)
        // nullToDash runs before take(120), so a null description shows a dash and a long one is
        // cut to its first 120 characters.
        infoCard.setValues(
            mapOf(
                "naam" to StringUtils.nullToDash(product.name),
                "code" to StringUtils.nullToDash(product.code),
                "GTIN" to StringUtils.nullToDash(product.GTIN),
                "bescrijving" to StringUtils.nullToDash(product.description).take(120)
            )
        )

        noStockTxt = findViewById(R.id.no_stock_txt)
        val listContainer = findViewById<LinearLayout>(R.id.stock_list)
        val listAdapter = LoadCarrierInfoAdapter(this, product.load_carriers)
        // One row per load carrier is inflated straight into the LinearLayout, with no view reuse
        // (convertView is null).
        listAdapter.count.also {
            repeat(it) { i ->
                listContainer.addView(listAdapter.getView(i, null, listContainer))
            }
        }
        if (product.load_carriers.isEmpty()) noStockTxt.visibility = View.VISIBLE

        backBtn = findViewById(R.id.back_btn)
        navigateLeftBtn = findViewById(R.id.left_btn)
        navigateRightBtn = findViewById(R.id.right_btn)
        imageBtn = findViewById(R.id.camera_btn2)
        noImageTxt = findViewById(R.id.no_image_txt)

        backBtn.setOnClickListener {
            finish()
        }
        // Moves to the previous URL, wrapping to the last one; with three URLs and the current
        // product at index 0 it opens index 2. If the current URL is not in the list, nothing
        // happens.
        navigateLeftBtn.setOnClickListener {
            if (urls == null) return@setOnClickListener
            val index = urls!!.indexOf(product.url)
            if (index == -1) return@setOnClickListener

            toOtherProduct(if (index > 0) urls!![index - 1] else urls!![urls!!.size - 1])
        }
        navigateRightBtn.setOnClickListener {
            if (urls == null) return@setOnClickListener
            val index = urls!!.indexOf(product.url)
            if (index == -1) return@setOnClickListener

            // Wraps forward: at index 2 of three URLs it opens index 0.
            toOtherProduct(if (index != urls!!.size -1) urls!![index + 1] else urls!![0])
        }
        if (urls == null) {
            navigateLeftBtn.visibility = View.INVISIBLE
            navigateRightBtn.visibility = View.INVISIBLE
        }
        imageBtn.setOnClickListener {
            // Code 200 is matched in onRequestPermissionsResult, which starts the capture once
            // permission is granted.
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.CAMERA), 200)
            }
            else {
                capturePhoto()
            }
        }

        circleImageView = CircleImageView(this, null)
        findViewById<FrameLayout>(R.id.circleFrame).addView(circleImageView)

        if (product.image_url != null) {
            // The conversion runs off the UI thread, and every view change is posted back with
            // runOnUiThread. Any exception shows a toast and the no-image text.
            Thread {
                val drawable: Drawable?
                try {
                    drawable = Converters.imageUrlToDrawable(product.image_url)
                    runOnUiThread {
                        if (drawable != null) {
                            noImageTxt.visibility = View.INVISIBLE
                            headerTitle.setTextColor(getColor(R.color.white))
                            // Once an image is shown, the icons are tinted white. wrap plus mutate
                            // keeps the tint off other users of the same drawable resource.
                            // setBounds is required because setCompoundDrawables draws using the
                            // drawable's own bounds. The back and left buttons share one tinted
                            // instance.
                            var img: Drawable? = ContextCompat.getDrawable(this, com.belratro.core.R.drawable.back_32)
                            if (img != null) {
                                img = DrawableCompat.wrap(img)
                                DrawableCompat.setTint(img.mutate(), getColor(R.color.white))
                                img.setBounds(0, 0, img.intrinsicWidth, img.intrinsicHeight)
                                backBtn.setCompoundDrawables(img, null, null, null)
                                navigateLeftBtn.setCompoundDrawables(img, null, null, null)
                            }
                            img = ContextCompat.getDrawable(this, com.belratro.core.R.drawable.forward)
                            if (img != null) {
                                img = DrawableCompat.wrap(img)
                                DrawableCompat.setTint(img.mutate(), getColor(R.color.white))
                                img.setBounds(0, 0, img.intrinsicWidth, img.intrinsicHeight)
                                navigateRightBtn.setCompoundDrawables(img, null, null, null)
                            }
                            img = ContextCompat.getDrawable(this, com.belratro.core.R.drawable.camera)
                            if (img != null) {
                                img = DrawableCompat.wrap(img)
                                DrawableCompat.setTint(img.mutate(), getColor(R.color.white))
                                img.setBounds(0, 0, img.intrinsicWidth, img.intrinsicHeight)
                                imageBtn.setCompoundDrawables(img, null, null, null)
                            }
                            circleImageView.setImageDrawable(drawable)
                    }
                    }
                } catch (e: Exception) {
                    runOnUiThread {
                        Toast.makeText(
                            this,
                            getString(R.string.failed_loading_image),
                            Toast.LENGTH_SHORT
                        ).show()
                        noImageTxt.visibility = View.VISIBLE
                    }
                }
            }.start()
        } else noImageTxt.visibility = View.VISIBLE
    }

    /**
     * On success, builds the next Product from the JSON response and opens it with the same URL
     * list and no transition animation. finish keeps the back stack from growing with each step.
     * On error, only a toast is shown.
     */
    fun toOtherProduct(url: String) {
        Http.makeApiGETRequest(
            this,
            url,
            {
                val intent = Intent(this, ProductActivity::class.java)
                intent.putExtra("product", Product.fromJson(it))
                intent.putExtra("urls", urls)
                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION), Bundle())
                finish()
            },
            {
                Toast.makeText(
                    this,
                    String.format(getString(Http.getErrorMsg(it)), "Server"), Toast.LENGTH_SHORT
                ).show()
            }
        )
    }

    private fun openGallery() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        startActivityForResult(intent, OPERATION_CHOOSE_PHOTO)
    }
    private fun capturePhoto() {

        // A fixed file name in the external cache is deleted and recreated, so each capture
        // overwrites the previous one.
        val outImage = File(externalCacheDir, "ProductImage.jpg")
        if (outImage.exists()) {
            outImage.delete()
        }
        outImage.createNewFile()

        mUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(
                this, "com.belratro.info.provider",
                outImage
            )
        } else {
            Uri.fromFile(outImage)
        }
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mUri)
        startActivityForResult(intent, OPERATION_CAPTURE_PHOTO)

    }
    /**
     * Only request code 200 is handled. grantResults can be empty when the request is interrupted,
     * so that case counts as a denial.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            200 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    capturePhoto()
                } else {
                    Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Sends the image as a data URI. The prefix is added only when missing and always declares
     * PNG, which matches what onActivityResult encodes.
     */
    private fun uploadImage(base64Image: String) {
        var processedBase64Img = base64Image
        if (!processedBase64Img.startsWith("data:")) {
            processedBase64Img = "data:image/png;base64,$processedBase64Img"
        }
        Http.queue.add(
            object : JsonObjectRequest(
                Method.POST,
                product.url + "add_file/",
                JSONObject().apply {
                    put("file", processedBase64Img)
                    put("type", "PRODUCT_IMAGE")
                },
                Response.Listener<JSONObject> {
                    // optString returns an empty string when there is no "error" field, so a
                    // successful response stays silent and only a reported error is shown.
                    it.optString("error").takeIf { error -> error.isNotEmpty() }?.also { error ->
                        Toast.makeText(
                            this,
                            error,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                },
                Response.ErrorListener {
                    Toast.makeText(
                        this,
                        String.format(
                            getString(Http.getErrorMsg(it)), "Server"
                        ), Toast.LENGTH_SHORT
                    ).show()

                }
            ) {
                // Each request carries the headers from Http.getHeaders, built with the
                // application context.
                override fun getHeaders(): Map<String, String> {
                    return Http.getHeaders(applicationContext)
                }
            }
        )
    }
    /**
     * Only a successful camera result is handled; a cancelled capture leaves the current image and
     * text as they are.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            OPERATION_CAPTURE_PHOTO -> if (resultCode == Activity.RESULT_OK) {
                // Decodes the full image from the file the camera wrote through mUri.
                val bitmap = contentResolver.openInputStream(mUri!!).use { BitmapFactory.decodeStream(it) }
                circleImageView.setImageBitmap(bitmap)
                noImageTxt.visibility = View.INVISIBLE
                ByteArrayOutputStream().apply {
                    // PNG is lossless, so the quality value of 100 has no effect on the output.
                    bitmap.compress(
                        Bitmap.CompressFormat.PNG,
                        100,
                        this
                    )
                }
                    .apply {
                        val bytes = this.toByteArray()
                        // Base64.DEFAULT inserts line breaks into the encoded text, and the whole
                        // string is then passed to uploadImage.
                        val base64 = Base64.encodeToString(bytes, Base64.DEFAULT)

                        uploadImage(base64)
                    }
            }
        }
    }
}
