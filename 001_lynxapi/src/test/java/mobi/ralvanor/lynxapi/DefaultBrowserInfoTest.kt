/*
 * Checks the one-line text that getDefaultBrowserInfo builds from the app handling web links, as
 * read from Robolectric's package manager, and that the error beside it stays null whether or not
 * such an app exists.
 */
package mobi.ralvanor.lynxapi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DefaultBrowserInfoTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun describesTheBrowserThatOpensWebLinks() {
        installBrowser(context, "com.example.browser", "Example Browser", 42)

        // The call gives two values: the browser text first, then an error that stays null when
        // the lookup succeeds.
        val (info, error) = context.getDefaultBrowserInfo()

        assertEquals(
            "BrowserInformation: { AppName: Example Browser, Version: 42, PackageName: com.example.browser }",
            info
        )
        assertNull(error)
    }

    @Test
    fun leavesEveryFieldEmptyWithoutABrowser() {
        // No browser is installed in this test, so every field after its label is empty, yet no
        // error comes back.
        val (info, error) = context.getDefaultBrowserInfo()

        assertEquals("BrowserInformation: { AppName: , Version: , PackageName:  }", info)
        assertNull(error)
    }
}
