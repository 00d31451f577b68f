/*
 * Chooses one barcode-scanner backend by matching the device manufacturer against a fixed, ordered
 * list of vendor handlers, initializes it once at construction, and passes each decoded barcode
 * string to the single callback given to register. The vendor handlers are inner classes of
 * ScanHardware, which is itself inner to Scanner, so they all share the outer callback, intent
 * action names and filter. Intent-based vendors only supply an action name and an extra name; the
 * base init copies these into the outer fields and builds the filter that the shared receiver
 * listens on. The other vendors override init, register and unregister to use their own SDK or
 * receiver. Call register after construction and before any scan arrives, because the callback is
 * lateinit until then.
 */
package com.belratro.core

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.device.ScanManager
import android.media.SoundPool
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import com.honeywell.aidc.AidcManager
import com.honeywell.aidc.BarcodeFailureEvent
import com.honeywell.aidc.BarcodeReadEvent
import com.honeywell.aidc.BarcodeReader
import com.honeywell.aidc.ScannerUnavailableException
import com.m3.sdk.scannerlib.BarcodeListener
import com.m3.sdk.scannerlib.BarcodeManager

class Scanner(val context: Context): ScannerInterface {

    /**
     * Set only by the base ScanHardware.init, so they stay null for handlers that override init
     * without calling super.
     */
    private var intentActionRead: String? = null
    private var intentActionData: String? = null
    /**
     * Order matters because the first handler whose substring is contained in the manufacturer
     * wins: "unitech_electronic" comes before "unitech", since "unitech" is also contained in
     * "unitech_electronic". Each entry is created through its own base ScanHardware instance,
     * because an inner class needs an outer ScanHardware.
     */
    private val scanHardwares = arrayOf<ScanHardware>(
        ScanHardware().M3(),
        ScanHardware().NEWLAND(),
        ScanHardware().UNITECH_ELECTRONIC(),
        ScanHardware().UNITECH(),
        ScanHardware().CIPHERLAB(),
        ScanHardware().HONEYWELL(),
        ScanHardware().ZEBRA(),
    )

    /**
     * A scan delivered before register assigns this throws UninitializedPropertyAccessException;
     * only the Honeywell listener catches it.
     */
    private lateinit var callback: (code: String?) -> Unit

    /**
     * Built either by initIntentFilter or by the UNITECH init, which replaces it with its own
     * filter.
     */
    private lateinit var filter: IntentFilter

    /**
     * Shared receiver for the intent-based vendors; it reads the extra named by intentActionData,
     * and if that extra is missing the callback gets null.
     */
    private val intentScanReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val data = intent.getStringExtra(intentActionData)
            callback(data)
        }
    }

    private var scanHardware :ScanHardware? = null

    /**
     * For example, a manufacturer "Zebra Technologies" is lowercased to "zebra technologies",
     * which contains "zebra", so ZEBRA is picked. If no entry matches, a plain Exception is thrown
     * and construction fails.
     */
    init {
        var scanHardware: ScanHardware? = null;
        for (scanHardwareItem in scanHardwares) {
            if (Build.MANUFACTURER.lowercase().contains(scanHardwareItem.manufacturerScannerStringContains)) {
                scanHardware = scanHardwareItem
                break
            }
        }
        if (scanHardware == null) {
            throw Exception()
        }

        // The hardware is initialized before it is stored, so register never sees a handler that
        // has not been set up.
        scanHardware.init()
        this.scanHardware = scanHardware
    }


    override fun register(callback: (code: String?) -> Unit) {
        try {
            // The callback is stored before the hardware registers, so a scan arriving right after
            // registration finds it set. Any exception is swallowed, so a failed registration does
            // not surface to the caller.
            this.callback = callback
            this.scanHardware?.register()
        } catch (e: Exception) {}
    }

    override fun unregister() {
        try {
            // Only IllegalArgumentException is caught, which unregisterReceiver throws for a
            // receiver that is not registered; other exceptions still propagate.
            this.scanHardware?.unregister()
        } catch (e: IllegalArgumentException) { // don't care
        }

    }

    private fun initIntentFilter() {
        filter = IntentFilter()
        filter.addAction(intentActionRead)
    }

    open inner class ScanHardware(val manufacturerScannerStringContains: String = "", private val readIntentAction: String? = null, private val dataIntentAction: String? = null) {
        open fun init() {
            intentActionRead = readIntentAction
            intentActionData = dataIntentAction
            initIntentFilter()
        }

        open fun register() {
            context.registerReceiver(intentScanReceiver, filter)
        }

        open fun unregister() {
            context.unregisterReceiver(intentScanReceiver)
        }

        /**
         * Uses the vendor SDK listener instead of broadcasts; only the single-argument onBarcode
         * forwards data, and unregister also dismisses the manager.
         */
        inner class M3: ScanHardware("m3") {
            private lateinit var mManager: BarcodeManager

            override fun init() {
                mManager = BarcodeManager(context)
            }

            override fun register() {
                mManager.addListener(mScanListener)
            }

            override fun unregister() {
                mManager.removeListener(mScanListener)
                mManager.dismiss();
            }

            private val mScanListener: BarcodeListener = object : BarcodeListener {
                override fun onBarcode(barcode: String?) {
                    callback(barcode)
                }

                override fun onBarcode(barcode: String?, codeType: String?) { }
                override fun onGetSymbology(symbol: Int, value: Int) { }
            }
        }

        inner class NEWLAND: ScanHardware("newland", "com.hcdistributie.e_scanner.barcode_read", "com.hcdistributie.e_scanner.barcode_data") {
        }


        /**
         * The decoded text arrives in the extra named "text".
         */
        inner class UNITECH_ELECTRONIC: ScanHardware("unitech_electronic", "unitech.scanservice.data", "text")

        inner class UNITECH: ScanHardware("unitech") {
            var mVibrator: Vibrator? = null
            lateinit var soundPool: SoundPool
            private val SCAN_ACTION = "android.intent.ACTION_DECODE_DATA"
            var soundId: Int = 0
            /**
             * Plays the loaded sound and vibrates before decoding. The barcode comes as bytes plus
             * a separate "length" extra; if length is missing it defaults to 0, so the result is
             * an empty string rather than null.
             */
            private val mScanReceiver: BroadcastReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    soundPool.play(soundId, 1f, 1f, 0, 0, 1f)
                    // On API 26 and later this is a 100 ms one-shot at amplitude 10; older devices
                    // get a plain 150 ms vibration.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        mVibrator?.vibrate(VibrationEffect.createOneShot(100, 10));
                    } else {
                        mVibrator?.vibrate(150);
                    }
                    val barcode: ByteArray? = intent.getByteArrayExtra("barcode")
                    val barcodelen: Int = intent.getIntExtra("length", 0)

                    val mBarcodeStr: String? = if (barcode == null) null else String(
                        barcode, 0, barcodelen, Charsets.UTF_8)
                    callback(mBarcodeStr)
                }
            }

            /**
             * Replaces the outer filter instead of calling super, so intentActionRead and
             * intentActionData stay null for this handler.
             */
            override fun init() {
                val manager: ScanManager = ScanManager()
                manager.openScanner()
                manager.switchOutputMode(0)
                val soundPoolBuilder: SoundPool.Builder = SoundPool.Builder()
                soundPool = soundPoolBuilder.setMaxStreams(1).build()
                soundId = soundPool.load("/etc/Scan_new.ogg", 1)
                manager.stopDecode()
                mVibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
                filter = IntentFilter()

                val idbuf = intArrayOf(200000, 200002)
                // The first returned string is used as the broadcast action when it is non-blank;
                // otherwise SCAN_ACTION is the fallback.
                val action: Array<String>? = manager.getParameterString(idbuf)
                if (action != null && action[0] != null && !action[0].isBlank()) {
                    filter.addAction(action[0])
                } else {
                    filter.addAction(SCAN_ACTION)
                }
            }

            override fun register() {
                context.registerReceiver(mScanReceiver, filter)
            }

            override fun unregister() {
                context.unregisterReceiver(mScanReceiver)
            }
        }

        inner class CIPHERLAB: ScanHardware("cipherlab", "com.cipherlab.barcodebaseapi.PASS_DATA_2_APP", "Decoder_Data")

        inner class HONEYWELL: ScanHardware("honeywell") {
            private var manager: AidcManager? = null
            private lateinit var barcodeReader: BarcodeReader
            private lateinit var listener: BarcodeReader.BarcodeListener

            /**
             * Walks the ContextWrapper chain through baseContext until it reaches an Activity, and
             * returns null if none is found.
             */
            fun getActivity(context: Context): Activity? {
                return if (context is Activity) context
                else if (context is ContextWrapper) getActivity(context.baseContext)
                else null
            }

            override fun init() {
                // Creation is asynchronous, so barcodeReader and listener are assigned only when
                // this callback runs. register calls init again, so each register creates and
                // claims another reader.
                AidcManager.create(context) { aidcManager ->
                    manager = aidcManager
                    try {
                        barcodeReader = aidcManager.createBarcodeReader()
                        barcodeReader.claim()
                        listener = object : BarcodeReader.BarcodeListener {
                            override fun onBarcodeEvent(event: BarcodeReadEvent?) {
                                val activity = getActivity(context)
                                // Barcode events are posted to the UI thread of the Activity found
                                // from context, and getActivity must return one there.
                                activity!!.runOnUiThread {
                                    try {
                                        callback(event?.barcodeData)
                                    } catch (e: UninitializedPropertyAccessException) {}
                                }
                            }

                            override fun onFailureEvent(event: BarcodeFailureEvent?) {}
                        }
                        barcodeReader.addBarcodeListener(listener)
                    } catch (e: ScannerUnavailableException) {}
                }
            }

            override fun register() {
                init()
            }

            override fun unregister() {
                // The initialized checks are needed because the asynchronous init may not have
                // finished, or may have failed with ScannerUnavailableException.
                if (::barcodeReader.isInitialized && ::listener.isInitialized) {
                    barcodeReader.removeBarcodeListener(listener);
                }
            }
        }

        inner class ZEBRA: ScanHardware("zebra", "com.belratro.SCAN", "com.symbol.datawedge.data_string") {
            /**
             * Sends two DataWedge broadcasts: one creates the "belratro" profile if it is absent,
             * and one configures it to output scans by intent. The intent_action set below must
             * equal this handler's read action, "com.belratro.SCAN", or the shared receiver never
             * matches. super.init then sets the action names and the filter.
             */
            override fun init() {
                var createProfile = Intent()
                createProfile.setAction("com.symbol.datawedge.api.ACTION")
                createProfile.putExtra("com.symbol.datawedge.api.CREATE_PROFILE", "belratro")
                createProfile.putExtra("CONFIG_MODE", "CREATE_IF_NOT_EXIST")
                context.sendBroadcast(createProfile)

                // Enable the new profile
                var belratroProfile = Bundle()
                belratroProfile.putString("PROFILE_NAME", "belratro")
                belratroProfile.putString("PROFILE_ENABLED", "true")
                belratroProfile.putString("CONFIG_MODE", "UPDATE")

                // Configure barcode input plugin
                var barcodePlugin = Bundle()
                barcodePlugin.putString("PLUGIN_NAME", "INTENT")
                barcodePlugin.putString("RESET_CONFIG", "true")

                // Associate the profile with this app and all of its activities
                var appConfig = Bundle()
                // The profile applies only to this fixed package and, through "*", to every
                // activity in it.
                appConfig.putString("PACKAGE_NAME", "com.belratro.inbound")
                appConfig.putStringArray("ACTIVITY_LIST", arrayOf("*"))

                // Bundle PARAM_LIST into the intent output plugin
                var intentProps = Bundle()
                intentProps.putString("intent_output_enabled", "true")
                intentProps.putString("intent_action", "com.belratro.SCAN")
                // A delivery value of "2" selects broadcast delivery, which a receiver registered
                // with registerReceiver can catch.
                intentProps.putString("intent_delivery", "2") // deliver via broadcast
                barcodePlugin.putBundle("PARAM_LIST", intentProps)

                // And now set everything as extra on intent
                belratroProfile.putBundle("PLUGIN_CONFIG", barcodePlugin)
                belratroProfile.putParcelableArray("APP_LIST", arrayOf(appConfig))

                var setConfigIntent = Intent()
                setConfigIntent.setAction("com.symbol.datawedge.api.ACTION")
                setConfigIntent.putExtra("com.symbol.datawedge.api.SET_CONFIG", belratroProfile)
                context.sendBroadcast(setConfigIntent)
                super.init()
            }
        }

    }
}
