/*
 * Drives Lynx against a LocalLinkService: checkForLink posts a fingerprint and turns the JSON
 * reply into LinkResults, it gives null on a failed status or an incomplete reply, and remoteLog
 * stays silent until a reply turns logging on.
 */
package mobi.ralvanor.lynxapi

import android.content.Intent
import android.net.Uri
import android.util.Log
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LynxTest {
    private val context = RuntimeEnvironment.getApplication()
    private val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/p/42"))
    /**
     * The fields map in order into LinkResults; linkType 2 becomes DEFERRED, and remoteLogEnabled
     * true turns remote logging on.
     */
    private val reply = """{"link":"https://shop.example/p/42","confidence":0.75,"openCount":3,"linkType":2,"remoteLogEnabled":true}"""

    @Test
    fun checkForLinkPostsTheFingerprintAndHandsBackTheReply() {
        // Installs the browser and sets the app version 2.3 that assertPostedLink expects.
        setUpDevice(context)
        LocalLinkService(200, reply).use { service ->
            val results = Lynx("", service.url).awaitLink(context, link)

            assertEquals(LinkResults("https://shop.example/p/42", 0.75f, 3, LynkType.DEFERRED, true), results)
            assertPostedLink(
                service.mobile.next(),
                "1.0.1",
                // The tag carries no base name.
                "***************320-470-1.0-android-robolectric-15.0,unknown-vendor-id",
            )
        }
    }

    @Test
    fun checkForLinkGivesNullOnAnErrorStatusOrAnIncompleteReply() {
        LocalLinkService(500, reply).use { service ->
            assertNull(Lynx("", service.url).awaitLink(context, link))
        }
        // A 200 reply that lacks openCount, linkType and remoteLogEnabled still yields null.
        LocalLinkService(200, """{"link":"https://shop.example/p/42","confidence":0.75}""").use { service ->
            assertNull(Lynx("", service.url).awaitLink(context, link))
        }
    }

    @Test
    fun remoteLogPostsOnlyOnceAReplyEnablesIt() {
        LocalLinkService(200, reply).use { service ->
            val lynx = Lynx("", service.url)
            // Logging is not enabled yet, so this message is dropped, and the first log body
            // posted is therefore the one sent after the reply.
            lynx.remoteLog("before", Log.INFO)
            lynx.awaitLink(context, link)
            lynx.remoteLog("after", Log.WARN)

            assertEquals("""{"message":"after"}""", service.logs.next().toString())
        }
    }
}
