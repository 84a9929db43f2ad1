/*
 * Runs Lynx end to end against a live link service: it fakes a default browser, checks one link,
 * prints the LinkResults or their absence, and sends a remote log line.
 */
package mobi.ralvanor.lynxapi

import android.content.Intent
import android.net.Uri
import android.util.Log
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * What an app does with Lynx, with Robolectric as the device. It needs the link service, or its
 * stand-in stubs/lynx_server.py, so the default test run leaves it out: see the README.
 */
@RunWith(RobolectricTestRunner::class)
class LynxExample {
    @Test
    fun openLink() {
        // Sends Robolectric's android.util.Log output to the console, so the library's logs show
        // in the run.
        ShadowLog.stream = System.out
        // Each of these settings can be overridden with a -D system property, such as -Dlynx.url.
        val url = System.getProperty("lynx.url", "http://127.0.0.1:8080")
        val link = System.getProperty("lynx.link", "https://shop.example/p/42")
        val apiKey = System.getProperty("lynx.key", "c2JjuObzBATnaK0eBIc=")
        val context = RuntimeEnvironment.getApplication()
        // The device's part: a default browser.
        installBrowser(context, "com.example.browser", "Example Browser", 42)

        val lynx = Lynx(apiKey, url)
        val results = lynx.awaitLink(context, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        println(if (results != null) "LinkResults: $results" else "No LinkResults came")
        lynx.remoteLog("Example opened $link", Log.INFO)
        // remoteLog posts on threads of its own: let them finish before the run ends.
        Thread.getAllStackTraces().keys.filter { it.name.startsWith("Thread-") }.forEach { it.join(5000) }
    }
}
