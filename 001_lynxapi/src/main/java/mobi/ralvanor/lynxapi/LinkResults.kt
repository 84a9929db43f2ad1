/*
 * Holds a link with its confidence and open count; the type defaults to NONE and remote logging
 * defaults to off.
 */
package mobi.ralvanor.lynxapi

data class LinkResults(
    val link: String,
    val confidence: Float,
    val openCount: Int,
    val linkType: LynkType = LynkType.NONE,
    val remoteLogEnabled: Boolean = false
)
