/*
 * Drives Lynx against a LocalLinkService: checkForLink posts a fingerprint and a display log line,
 * and it maps the reply to LinkResults, or to null when the status fails or the link is missing.
 * remoteLog posts the message, source and level only after a reply enables it.
 */
package mobi.ralvanor.lynxapi

import android.content.Intent
import android.net.Uri
import android.util.Log
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LynxTest {
    private val context = RuntimeEnvironment.getApplication()
    private val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/p/42"))
    /**
     * linkType 1 becomes UNIVERSAL, and remoteLogEnabled is false here.
     */
    private val reply = """{"link":"https://shop.example/p/42","confidence":0.75,"openCount":3,"linkType":1,"remoteLogEnabled":false}"""
    /**
     * The bounds 320x470 at 1.0 are the same numbers that appear in the posted fingerprint.
     */
    private val displayLog = """{"message":"Display bounds: 320x470 px @ 1.0","source":"LYNXA","level":"DEBUG"}"""

    @Test
    fun checkForLinkPostsTheFingerprintAndHandsBackTheReply() {
        setUpDevice(context)
        LocalLinkService(200, reply).use { service ->
            val results = Lynx("", service.url).awaitLink(context, link)

            assertEquals(LinkResults("https://shop.example/p/42", 0.75f, 3, LynkType.UNIVERSAL, false), results)
            assertPostedLink(
                service.mobile.next(),
                "1.0.4",
                // The tag ends in the default base name.
                "***************320-470-1.0-android-robolectric-15.0-lynxa,unknown-vendor-id",
            )
            // The display message is posted whatever the reply says of remote logging.
            assertEquals(displayLog, service.logs.next().toString())
        }
    }

    @Test
    fun checkForLinkGivesNullOnAnErrorStatusOrAnIncompleteReply() {
        LocalLinkService(500, reply).use { service ->
            assertNull(Lynx("", service.url).awaitLink(context, link))
        }
        // The status is 200 but the link field is absent, so the reply counts as incomplete.
        LocalLinkService(200, """{"confidence":0.75,"openCount":3}""").use { service ->
            assertNull(Lynx("", service.url).awaitLink(context, link))
        }
    }

    @Test
    fun remoteLogPostsOnlyOnceAReplyEnablesIt() {
        // The only false in the reply is remoteLogEnabled, so this replacement turns remote
        // logging on.
        LocalLinkService(200, reply.replace("false", "true")).use { service ->
            val lynx = Lynx("", service.url)
            // This is sent before any reply has enabled logging, so it is never posted.
            lynx.remoteLog("before", Log.INFO)
            lynx.awaitLink(context, link)
            lynx.remoteLog("after", Log.WARN)

            // The display message and this one may arrive in either order.
            val posted = setOf(service.logs.next().toString(), service.logs.next().toString())
            assertEquals(setOf(displayLog, """{"message":"after","source":"LYNXA","level":"WARN"}"""), posted)
            // Both expected bodies have been taken, so an empty queue shows that nothing else was
            // posted, the earlier message included.
            assertTrue(service.logs.isEmpty())
        }
    }
}
