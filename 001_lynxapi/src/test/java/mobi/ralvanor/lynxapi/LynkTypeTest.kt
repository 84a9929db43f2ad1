/*
 * Checks that LynkType.fromRawValue maps raw value 3 to PREVIOUS_DEFERRED and maps an unknown 9 to
 * NONE.
 */
package mobi.ralvanor.lynxapi

import org.junit.Assert.assertEquals
import org.junit.Test

class LynkTypeTest {
    @Test
    fun mapsRawValuesAndFallsBackToNone() {
        assertEquals(LynkType.PREVIOUS_DEFERRED, LynkType.fromRawValue(3))
        assertEquals(LynkType.NONE, LynkType.fromRawValue(9))
    }
}
