/*
 * Gathers device and app details, sends them to a backend to look up a matching link, and also
 * posts log lines to that backend. checkForLink builds everything on the caller's thread: it
 * derives a name from the decoded API key, assembles a lowercase device tag and XORs it with the
 * key. It then posts the JSON on a new thread and hands the parsed result, or null, to the
 * callback on that thread. Parsing a response also sets remoteLogEnabled, so remoteLog only
 * reaches the backend after a successful lookup has switched it on. Every post opens a fresh
 * connection through openPostConnection and writeBody.
 */
package mobi.ralvanor.lynxapi

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import org.json.JSONException
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlin.experimental.xor
import kotlin.math.sqrt

/**
 * apiKey is Base64 text; checkForLink decodes it and uses the bytes both to recover the base name
 * and as the XOR key for the device string.
 */
class Lynx(val apiKey: String, private val baseUrl: String = BASE_URL) {

    /**
     * Volatile because parseLinkResults writes it on checkForLink's worker thread while remoteLog
     * may read it on any thread. It starts false, so nothing is posted remotely until a server
     * response enables it.
     */
    @Volatile private var remoteLogEnabled : Boolean = false
    /**
     * Sent as the source of remoteLog posts and appended to the device tag. It is replaced only by
     * a non-empty name derived in checkForLink.
     */
    private var baseName: String = "LYNXA"

    companion object {
        private const val TAG = "Lynxapi"
        private const val BASE_URL = "https://apps.ralvanor.mobi"
    }


    /**
     * A localLevel of 0 (the default) or outside 1..ASSERT skips Logcat, but the message is still
     * posted as "DEBUG" when remote logging is on. Each call starts its own thread, so posts may
     * arrive out of order.
     */
    fun remoteLog(str: String, localLevel: Int = 0) {

        // Print to local Logcat using specified level (only for levels 1..ASSERT)
        if (localLevel in 1..Log.ASSERT) {
            // Level 1 passes the range check but matches no priority constant, so it falls to the
            // DEBUG branch.
            when (localLevel) {
                Log.VERBOSE -> Log.v(TAG, str)
                Log.DEBUG -> Log.d(TAG, str)
                Log.INFO -> Log.i(TAG, str)
                Log.WARN -> Log.w(TAG, str)
                Log.ERROR -> Log.e(TAG, str)
                Log.ASSERT -> Log.wtf(TAG, str)
                else -> Log.d(TAG, str) // default to DEBUG if unknown
            }
        }

        // If remote logging is disabled, just return after local print
        if (!remoteLogEnabled) return
        // Determine level name for backend based on localLevel
        val levelName = when (localLevel) {
            Log.VERBOSE -> "VERBOSE"
            Log.DEBUG -> "DEBUG"
            Log.INFO -> "INFO"
            Log.WARN -> "WARN"
            Log.ERROR -> "ERROR"
            Log.ASSERT -> "ASSERT"
            else -> "DEBUG"
        }
        // Post log message to the backend asynchronously
        Thread {
            // Nullable so the finally block can still run when opening the connection throws
            // before assignment.
            var conn: HttpURLConnection? = null
            try {
                conn = openPostConnection("$baseUrl/lynx_log")
                val payload = JSONObject().apply {
                    put("message", str)
                    put("source", baseName)   // include source identifier
                    put("level", levelName)    // include level string
                }.toString()
                writeBody(conn, payload)

                // Reading the status is what sends the request and waits for the reply; the
                // response body is never read.
                val status = conn.responseCode
                Log.d(TAG, "POST /lynx_log status: $status")
            } catch (e: Exception) {
                Log.e(TAG, "POST /lynx_log error: ${e.localizedMessage}")
            } finally {
                conn?.disconnect()
            }
        }.start()
    }

    /**
     * Unlike remoteLog, this posts whether or not remote logging is enabled, always with source
     * "LYNXA" and level "DEBUG", and it swallows every error silently.
     */
    private fun internalRemoteLog(message: String) {
        // Post log message to the backend asynchronously
        Thread {
            var conn: HttpURLConnection? = null
            try {
                conn = openPostConnection("$baseUrl/lynx_log")
                val payload = JSONObject().apply {
                    put("message", message)
                    put("source", "LYNXA")   // include source identifier
                    put("level", "DEBUG")    // include level string
                }.toString()
                writeBody(conn, payload)

                // The value is discarded; reading it only forces the request to complete.
                conn.responseCode
            } catch (e: Exception) {
            } finally {
                conn?.disconnect()
            }
        }.start()

    }

    /**
     * Checks for a smart link by sending obfuscated device info to the server.
     * @param context App Context
     * @param intent App Intent
     * @param completion Results re Lynk or Null if none found
     */
    fun checkForLink(context: Context, intent: Intent?, completion: (LinkResults?) -> Unit) {
        // Get app version
        val packageInfo = try {
            // An unknown package yields null here, and the version is then sent as an empty
            // string.
            context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
        val appVersionString = packageInfo?.versionName ?: ""
        val libraryVersion = "1.0.4"

        val (browserInfoString, _) = context.getDefaultBrowserInfo() // Get default browser

        // The data URI of the launching intent, or an empty string when there is no intent or no
        // data.
        val existingURL: String = intent?.data?.toString() ?: ""

        // Decode the api key
        val key : ByteArray  = run {
            try {
                // Invalid Base64 gives an empty key, so no name can be derived and baseName keeps
                // its current value.
                android.util.Base64.decode(apiKey, android.util.Base64.DEFAULT)
            } catch (e: IllegalArgumentException) {
                ByteArray(0)
            }
        }

        // The hidden base name is XORed into the first (at most 15) bytes of the api key
        val obfs = "3ea0oChDKIcZPH6jBuVj";
        val clear = obfs.deobfuscate();
        // zip stops at the shorter array and take caps the result at 15 bytes, so a 10-byte key
        // yields at most 10 name bytes.
        val hiddenBytes: ByteArray = key.zip(clear) { keyByte, hiddenByte -> (keyByte xor hiddenByte) }.take(15).toByteArray()

        // Convert to string (assuming ASCII characters only)
        val partialKey = String(hiddenBytes,Charsets.US_ASCII)
        // Use the first word as the base name, keeping the default if it is empty
        val localBaseName = partialKey.split(" ").firstOrNull()?.trim() ?: ""
        if (localBaseName.isNotEmpty()) {
            baseName = localBaseName
        }
        if (baseName.isNotEmpty()) {
            Log.d(TAG, "Derived hidden baseName from apiKey: $baseName")
        } else {
            Log.d(TAG, "Failed to derive hidden baseName from apiKey (empty or non-ASCII result)")
        }


        // Device platform (Android) and OS version
        val androidVersion = Build.VERSION.RELEASE  // e.g., "12"
        // "12" gives major 12 and minor 0, "14.1.2" gives 14 and 1, and a non-numeric part becomes
        // 0.
        val versionParts = androidVersion.split(".")
        val majorVersion =  versionParts.getOrElse(0) { "0" }.toIntOrNull() ?: 0
        val minorVersion = versionParts.getOrElse(1) { "0" }.toIntOrNull() ?: 0

        Log.d(TAG, "Android version [major=${majorVersion}, minor=${minorVersion}]");

        // Screen width in pixels (using DisplayMetrics)
        val metrics: DisplayMetrics = context.resources.displayMetrics
        // Pixels divided by density give dp; for example, 1080 px at density 2.625 truncates to
        // 411.
        var scaleFactor = metrics.density;
        var screenWidth  = (metrics.widthPixels / scaleFactor).toInt()
        var screenHeight = (metrics.heightPixels / scaleFactor).toInt()

        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // For API 30+ use the new WindowMetrics API for precision
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and later, the current window bounds replace the display metrics. The
            // density also comes from WindowMetrics, but only on API 34 and later.
            val bounds = wm.currentWindowMetrics.bounds  // returns Rect with dimensions including status/nav bars
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                scaleFactor = wm.currentWindowMetrics.density
            }
            screenWidth   = (bounds.width() / scaleFactor).toInt()  // logical dp width
            screenHeight  = (bounds.height() / scaleFactor).toInt() // logical dp height

            internalRemoteLog("Display bounds: ${bounds.width()}x${bounds.height()} px @ ${scaleFactor}")
        } else {
            internalRemoteLog("Display width: ${metrics.widthPixels} px, height: ${metrics.heightPixels} px, density  : ${metrics.density}")
        }
        Log.d(TAG, "Display: logical=${screenWidth}x${screenHeight} dp, " +
                "native=${metrics.widthPixels}x${metrics.heightPixels} px, " +
                "scale=${metrics.density}")

        // The tag looks like "411-914-2.625-android-<model>-14.0-<name>". The scale is the float
        // density as printed, not rounded.
        var partialTag = "$screenWidth-$screenHeight-$scaleFactor-android" // platform identifier

        // Device model
        val model = Build.MODEL
        if (model.isNotEmpty()) {
            partialTag += "-" + model
        }
        // OS version

        partialTag += "-" + "$majorVersion.$minorVersion" // Set Android build as OS
        if (baseName.isNotEmpty()) {
            partialTag += "-" + baseName
        }
        // Lowercasing runs after assembly, so the model and the base name are lowercased too.
        partialTag = partialTag.lowercase()
        Log.d(TAG, "partialTag: ${partialTag}")

        // Primary device identifier: ANDROID_ID
        val vendorID = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?: "unknown-vendor-id" // fallback if ANDROID_ID is unavailable
        Log.d(TAG, "ANDROID_ID: $vendorID")

        // Assemble all data into one string
        Thread {
            var conn: HttpURLConnection? = null
            // The try expression is the callback's argument: a parsed result, or null after any
            // exception.
            val results = try {

                // Combine identifier string
                val unMaskedString = "*".repeat(15) + partialTag + "," + vendorID

                // Obfuscate: XOR each byte of the UTF-8 string with a rolling key byte (from apiKey)
                val stringBytes = unMaskedString.toByteArray(Charsets.UTF_8)
                // The padding length is the character count minus the key length, and copyOf fills
                // zeros beyond the key's own bytes. The later zip then stops at whichever array is
                // shorter.
                val padding = key.copyOf(maxOf(unMaskedString.length - key.size, 0))
                val eckey = key + padding
                val hiddenBytes = stringBytes.zip(eckey) { strByte, keyByte -> (strByte xor keyByte) }

                // NO_WRAP keeps the encoded text on a single line inside the JSON value.
                val encodedToShip = Base64.encodeToString(hiddenBytes.toByteArray(), Base64.NO_WRAP)

                val payload = JSONObject().apply {
                    put("id", encodedToShip)
                    put("existingURL", existingURL)
                    put("browserInfo", browserInfoString)
                    put("appVersion", appVersionString)
                    put("libraryVersion", libraryVersion)
                }.toString()

                Log.d(TAG, "POST /lynx_mobile payload: $payload")

                conn = openPostConnection("$baseUrl/lynx_mobile")
                writeBody(conn, payload)

                val status = conn.responseCode
                Log.d(TAG, "POST /lynx_mobile status: $status")

                // HttpURLConnection throws from inputStream on an error status, which ends in the
                // catch and a null result.
                val responseBody = conn.inputStream.bufferedReader().use { it.readText() } // read response
                Log.d(TAG, "POST /lynx_mobile response body: $responseBody")

                // Parse and return results
                parseLinkResults(responseBody)

            } catch (e: Exception) {
                Log.e(TAG, "POST /lynx_mobile error: ${e.localizedMessage}")
                null
            } finally {
                conn?.disconnect()
            }
            // The callback runs exactly once, on this worker thread, so callers must switch
            // threads before touching UI.
            completion(results)
        }.start()
    }

    private fun openPostConnection(urlString: String): HttpURLConnection {
        val conn = URL(urlString).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        // Output must be enabled before writeBody can obtain the request stream.
        conn.doOutput = true
        return conn
    }

    private fun writeBody(conn: HttpURLConnection, body: String) {
        // Closing the writer through use finishes the request body before the caller reads the
        // response code.
        OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { writer ->
            writer.write(body)
            writer.flush()
        }
    }

    /**
     * link, confidence and openCount are required, and a missing one or non-JSON text returns
     * null. linkType defaults to NONE. The remote logging flag changes only when parsing gets that
     * far, so a failed parse keeps the previous setting.
     */
    private fun parseLinkResults(json: String): LinkResults? {
        return try {
            val jsonObj = JSONObject(json)
            val linkStr = jsonObj.getString("link")
            val confidenceVal = jsonObj.getDouble("confidence").toFloat()
            val openCountVal = jsonObj.getInt("openCount")
            val typeRaw = jsonObj.optInt("linkType", LynkType.NONE.rawValue)
            // remote logging flag
            val remoteLogFlag: Boolean = jsonObj.optBoolean("remoteLogEnabled",false)
            remoteLogEnabled = remoteLogFlag
            LinkResults(
                linkStr,
                confidenceVal,
                openCountVal,
                LynkType.fromRawValue(typeRaw),
                remoteLogFlag
            )
        } catch (e: JSONException) {
            Log.e(TAG, "Failed to parse LinkResults: ${e.localizedMessage}")
            null
        }
    }

    /**
     * Restores Base64 padding, decodes the text, and XORs each byte with the matching character of
     * the square root of 2 formatted to as many decimals as there are bytes.
     */
    private fun String.deobfuscate(): ByteArray {
        // Add padding if the string's length is not a multiple of 4
        val paddedKey = when (val remainder = length % 4) {
            // A 22-character string has remainder 2, so it gets two "=" to reach 24.
            0 -> this                         // already a multiple of 4
            else -> this + "=".repeat((4 - remainder) % 4)
        }
        // Decode Base64 string back to bytes
        val bkey: ByteArray = try {
            android.util.Base64.decode(paddedKey, android.util.Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            ByteArray(0)
        }
        val bkeylen = bkey.size
        // XOR with the leading characters of the formatted square root of 2
        val f : String = "%." + bkeylen + "f"
        // For 3 bytes the format is "%.3f", giving "1.414", and take(3) keeps "1.4". The formatted
        // text is always two characters longer than needed.
        val bxor: ByteArray = f.format(sqrt(2.0)).take(bkeylen).toByteArray()
        return bkey.zip(bxor) { keyByte, xorByte -> (keyByte xor xorByte) }.toByteArray()

    }
}
