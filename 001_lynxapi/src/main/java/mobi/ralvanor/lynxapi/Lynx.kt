package mobi.ralvanor.lynxapi

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.WindowManager
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.sqrt
import org.json.JSONException
import org.json.JSONObject

/**
 * apiKey is read as Base64, and text that fails to decode is treated as an empty key by
 * checkForLink; endpoint paths are appended to baseUrl.
 */
class Lynx(val apiKey: String, private val baseUrl: String = BASE_URL) {
    /**
     * Written by parseLinkResults on a worker thread and read by remoteLog from any thread;
     * volatile makes the new value visible across threads, and the false start means nothing is
     * posted before a reply is parsed.
     */
    @Volatile private var remoteLogEnabled = false
    // Deobfuscate base64 into decrypted bytes
    private fun deobfuscate(key: String): ByteArray {
        val kelen = key.length
        // Pads the text to a multiple of four with '=' so decoding accepts it; a length of 18
        // gives pad 2, a length of 20 gives pad 0.
        val pad = (4 - (kelen % 4)) % 4
        val paddedKey = key + "=".repeat(pad)
        val bkeyData = try {
            Base64.decode(paddedKey, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            // Text that still fails to decode yields an empty array, which makes the caller's XOR
            // count zero.
            return ByteArray(0)
        }

        val bkeylen = bkeyData.size
        // The mask is the square root of two printed with as many fraction digits as there are
        // decoded bytes, then cut to that many characters: 3 bytes format to 1.414 and keep 1.4,
        // so the mask is the bytes of '1', '.', '4'.
        val bxor = String.format("%.${bkeylen}f", sqrt(2.0))
            .take(bkeylen)
            .toByteArray(Charsets.UTF_8)

        return ByteArray(minOf(bkeyData.size, bxor.size)) { i ->
            (bkeyData[i].toInt() xor bxor[i].toInt()).toByte()
        }
    }


    fun remoteLog(str: String, localLevel: Int = 0) {
        // Local logging happens only for levels 1 through Log.ASSERT; the default 0 skips it, and
        // level 1, which matches no priority constant, goes to debug.
        if (localLevel in 1..Log.ASSERT) {
            when (localLevel) {
                Log.VERBOSE -> Log.v(TAG, str)
                Log.DEBUG   -> Log.d(TAG, str)
                Log.INFO    -> Log.i(TAG, str)
                Log.WARN    -> Log.w(TAG, str)
                Log.ERROR   -> Log.e(TAG, str)
                Log.ASSERT  -> Log.wtf(TAG, str)
                else -> Log.d(TAG, str)
            }
        }
        if (!remoteLogEnabled) { return }

        // Each call starts its own thread, so posts can arrive in any order and failures are only
        // logged locally.
        Thread {
            var conn: HttpURLConnection? = null
            try {
                conn = openPostConnection("$baseUrl/lynx_log")
                val json = JSONObject().apply {
                    put("message", str)
                }
                val body = json.toString()
                writeBody(conn, body)

                val code = conn.responseCode
                Log.d(TAG, "POST /lynx_log status: $code")
            } catch (e: Exception) {
                Log.e(TAG, "POST /lynx_log error: ${e.localizedMessage}")
            } finally {
                conn?.disconnect()
            }
        }.start()
    }

    fun checkForLink(
        context: Context,
        intent: Intent?,
        completion: (LinkResults?) -> Unit
    ) {
        // Missing package info and a null versionName both give an empty version string.
        val appVersion = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (_: PackageManager.NameNotFoundException) {
            ""
        }
        val libraryVersion = "1.0.1"

        // Browser info to String
        val browserInfoStr = context.getDefaultBrowserInfo().first


        // Existing URL
        val existingURL = intent?.data?.toString().orEmpty()

        // Derive hidden baseName from apiKey using a constant key
        val baseKey = deobfuscate("3ea0oChDKIcZPH6jBuVj")
        val apiKeyBytes = try {
            Base64.decode(apiKey, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            ByteArray(0)
        }
        // At most 15 bytes are combined, fewer when the decoded key or the mask is shorter; an
        // empty key gives an empty name.
        val xorCount = minOf(15, apiKeyBytes.size, baseKey.size)
        // The combined bytes are read as US-ASCII, and only the text before the first space is
        // kept, trimmed.
        val baseNameFirst15 = ByteArray(xorCount) { i ->
            (apiKeyBytes[i].toInt() xor baseKey[i].toInt()).toByte()
        }.toString(Charsets.US_ASCII).split(" ").firstOrNull()?.trim().orEmpty()

        val baseName = if (baseNameFirst15.isNotEmpty()) {
            Log.d(TAG, "Derived hidden baseName from apiKey: $baseNameFirst15")
            baseNameFirst15
        } else {
            Log.d(TAG, "Failed to derive hidden baseName from apiKey (empty or non-ASCII result)")
            ""
        }

        // Android version
        val androidVersion = Build.VERSION.RELEASE

        // Android version components for logging
        val versionParts = androidVersion.split(".")
        // A release such as 14 has no minor part and gives minor 0; a non-numeric part also
        // becomes 0.
        val major = versionParts.getOrNull(0)?.toIntOrNull() ?: 0
        val minor = versionParts.getOrNull(1)?.toIntOrNull() ?: 0
        Log.d(TAG, "Android version [major=$major, minor=$minor]")

        // Display metrics: compute logical dp with density
        val dm = context.resources.displayMetrics
        var scale = dm.density
        // Pixels divided by density, truncated: 1080 px at density 2.625 gives 411 dp.
        var logicalWidth = (dm.widthPixels / scale).toInt()
        var logicalHeight = (dm.heightPixels / scale).toInt()
        // Prefer API 30+ exact bounds when available
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bounds = wm.currentWindowMetrics.bounds
            // Before API 34 the DisplayMetrics density is kept while width and height come from
            // the window bounds.
            scale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                wm.currentWindowMetrics.density
            } else scale
            // Called with level 0, so this is never written locally and is only posted once remote
            // logging is on.
            remoteLog("Display bounds: ${bounds.width()}x${bounds.height()} px @ $scale")
            logicalWidth = (bounds.width() / scale).toInt()
            logicalHeight = (bounds.height() / scale).toInt()
        } else {
            remoteLog("Display width: ${dm.widthPixels} px, height: ${dm.heightPixels} px, density  : ${dm.density}")
        }
        Log.d(TAG, "Display: logical=${logicalWidth}x${logicalHeight} dp, native=${dm.widthPixels}x${dm.heightPixels} px, scale=${dm.density}")

        // For example, 411 by 891 dp at scale 2.625 on Android 14 gives
        // 411-891-2.625-android-<model>-14.0, followed by the name; the whole tag is then
        // lowercased.
        var partialTag = "$logicalWidth-$logicalHeight-$scale-android"
        if (Build.MODEL.isNotEmpty()) {
            partialTag += "-${Build.MODEL}"
        }
        partialTag += "-$major.$minor"

        // Append baseName if not empty
        if (baseName.isNotEmpty()) {
            partialTag += "-$baseName"
        }

        partialTag = partialTag.lowercase()
        Log.d(TAG, "partialTag: $partialTag")

        val vendorID = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?: "unknown-vendor-id"
        Log.d(TAG, "ANDROID_ID: $vendorID")
        Thread {
            var conn: HttpURLConnection? = null
            val results = try {
                // Build encoded id; key is extended by repeating the start of apiKeyBytes
                val rawId = "${"*".repeat(15)}$partialTag,${vendorID}"
                // The key length becomes the larger of the apiKey byte count and rawId's
                // character count. For example, 10 key bytes and a 16-character rawId give a
                // 16-byte key.
                val eckey = apiKeyBytes + apiKeyBytes.copyOf(maxOf(0, rawId.length - apiKeyBytes.size))
                val textBytes = rawId.toByteArray(Charsets.UTF_8)
                // The UTF-8 bytes can outnumber rawId's characters when the model or ANDROID_ID is
                // non-ASCII; the min drops any bytes past the key length.
                val encodedId = Base64.encodeToString(
                    ByteArray(minOf(textBytes.size, eckey.size)) { i ->
                        (textBytes[i].toInt() xor eckey[i].toInt()).toByte()
                    }, Base64.NO_WRAP
                )

                // Build JSON payload
                val json = JSONObject().apply {
                    put("id", encodedId)
                    put("existingURL", existingURL)
                    put("browserInfo", browserInfoStr)
                    put("appVersion", appVersion)
                    put("libraryVersion", libraryVersion)
                }
                val body = json.toString()

                // POST
                conn = openPostConnection("$baseUrl/lynx_mobile")
                writeBody(conn, body)

                val code = conn.responseCode
                Log.d(TAG, "POST /lynx_mobile status: $code")

                // HttpURLConnection throws when the input stream is read after an error status, so
                // such replies end in the catch and yield null.
                val responseBody = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                Log.d(TAG, "POST /lynx_mobile response body: $responseBody")

                parseLinkResults(responseBody)

            } catch (e: Exception) {
                Log.e(TAG, "POST /lynx_mobile error: ${e.localizedMessage}")
                null
            } finally {
                // Runs whether or not the request succeeded, after results has been set.
                conn?.disconnect()
            }
            // The completion runs on this background thread, not the main thread, and only once.
            completion(results)
        }.start()
    }

    /** Opens an HTTP connection for POST requests (JSON) */
    private fun openPostConnection(urlString: String): HttpURLConnection {
        val conn = URL(urlString).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        // doOutput must be true before writeBody can get the output stream for the POST body.
        conn.doOutput = true
        return conn
    }

    /** Writes the given UTF-8 body to the connection's output stream */
    private fun writeBody(conn: HttpURLConnection, body: String) {
        // use closes the writer and with it the connection's output stream, which finishes the
        // body before responseCode is read.
        OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { os ->
            os.write(body)
            os.flush()
        }
    }

    /** Parses JSON string into LinkResults, or null if error */
    private fun parseLinkResults(json: String): LinkResults? {
        return try {
            val obj = JSONObject(json)
            // link, confidence and openCount are required. If any is missing, the method returns
            // null, while linkType falls back to NONE.
            val link = obj.getString("link")
            val confidence = obj.getDouble("confidence").toFloat()
            val openCount = obj.getInt("openCount")
            val linkTypeRaw = obj.optInt("linkType", LynkType.NONE.rawValue)
            // Reached only after the three required fields parse, so a malformed reply leaves the
            // flag as it was, while a valid reply without the field turns remote logging off.
            remoteLogEnabled = obj.optBoolean("remoteLogEnabled", false)
            LinkResults(link, confidence, openCount, LynkType.fromRawValue(linkTypeRaw), remoteLogEnabled)
        } catch (e: JSONException) {
            Log.e(TAG, "Failed to parse LinkResults: ${e.localizedMessage}")
            null
        }
    }

    companion object {
        private const val TAG = "Lynx"
        private const val BASE_URL = "https://apps.ralvanor.mobi"
    }
}
