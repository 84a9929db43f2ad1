/*
 * Shared test helpers: they fake a default browser and an app version in Robolectric's package
 * manager, turn the callback of checkForLink into a blocking call, and run a local HTTP server
 * that records every JSON body that Lynx posts. A test calls setUpDevice, opens a LocalLinkService
 * with use so that its server stops, builds Lynx with the service url, calls awaitLink, then takes
 * the posted bodies from the queues with next.
 */
package mobi.ralvanor.lynxapi

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf

/**
 * Makes an installed app the device's default browser: its activity handles ACTION_VIEW on http.
 */
fun installBrowser(context: Context, packageName: String, label: String, versionCode: Long) {
    val packageManager = shadowOf(context.packageManager)
    packageManager.installPackage(PackageInfo().apply {
        this.packageName = packageName
        // This value is reported as the Version field of the browser text, 42 in the tests.
        longVersionCode = versionCode
        applicationInfo = ApplicationInfo().apply {
            this.packageName = packageName
            nonLocalizedLabel = label
        }
    })
    val activity = ComponentName(packageName, "$packageName.BrowserActivity")
    packageManager.addActivityIfNotPresent(activity)
    // CATEGORY_DEFAULT is required of any activity that an implicit VIEW intent resolves to, and
    // the http scheme lets a web link match.
    packageManager.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_VIEW).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        addDataScheme("http")
    })
}

/** The device that assertPostedLink expects: the example browser, and app version 2.3. */
fun setUpDevice(context: Context) {
    installBrowser(context, "com.example.browser", "Example Browser", 42)
    // Edits the app's own installed PackageInfo in place, so the value posted as appVersion is
    // 2.3.
    shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).versionName = "2.3"
}

/**
 * Checks what checkForLink posted for the link https://shop.example/p/42 on the device of
 * setUpDevice. With no key the id is the plain fingerprint.
 */
fun assertPostedLink(posted: JSONObject, libraryVersion: String, fingerprint: String) {
    assertEquals("https://shop.example/p/42", posted.getString("existingURL"))
    assertEquals(
        "BrowserInformation: { AppName: Example Browser, Version: 42, PackageName: com.example.browser }",
        posted.getString("browserInfo")
    )
    assertEquals("2.3", posted.getString("appVersion"))
    assertEquals(libraryVersion, posted.getString("libraryVersion"))
    assertEquals(fingerprint, String(Base64.getDecoder().decode(posted.getString("id"))))
}

/** Runs checkForLink and waits for its completion, which comes on a background thread. */
fun Lynx.awaitLink(context: Context, intent: Intent?): LinkResults? {
    val done = CountDownLatch(1)
    // This is written on the callback thread; the latch's countDown and await make that write
    // visible to this thread.
    var results: LinkResults? = null
    checkForLink(context, intent) {
        results = it
        done.countDown()
    }
    // Throws after 10 seconds without a callback, so a null result always means that the callback
    // itself passed null.
    check(done.await(10, TimeUnit.SECONDS)) { "checkForLink did not complete" }
    return results
}

/** The next posted body, waiting for it a while. */
fun LinkedBlockingQueue<JSONObject>.next(): JSONObject =
    poll(10, TimeUnit.SECONDS) ?: throw AssertionError("nothing was posted")

/**
 * A link service on 127.0.0.1 for the tests: it keeps each posted JSON body by path and answers
 * /lynx_mobile with the given status and body, /lynx_log with 200.
 */
class LocalLinkService(private val status: Int, private val reply: String) : AutoCloseable {
    val mobile = LinkedBlockingQueue<JSONObject>()
    val logs = LinkedBlockingQueue<JSONObject>()
    // Port 0 lets the system pick a free port, which is read back once the server has started to
    // build url; backlog 0 takes the system default.
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String

    init {
        server.createContext("/lynx_mobile") { answer(it, mobile, status, reply) }
        server.createContext("/lynx_log") { answer(it, logs, 200, "") }
        server.start()
        url = "http://127.0.0.1:${server.address.port}"
    }

    private fun answer(exchange: HttpExchange, into: LinkedBlockingQueue<JSONObject>, code: Int, body: String) {
        // Each request body is parsed as a JSON object and queued before any reply is sent.
        into.add(JSONObject(exchange.requestBody.bufferedReader().use { it.readText() }))
        val bytes = body.toByteArray()
        // A length of -1 sends no body at all, while 0 would mean a chunked body of any length.
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    // Stops at once, with no grace period for exchanges that are still open.
    override fun close() = server.stop(0)
}
