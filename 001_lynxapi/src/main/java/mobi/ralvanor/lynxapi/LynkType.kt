package mobi.ralvanor.lynxapi

enum class LynkType(val rawValue: Int) {
    // There is no link
    NONE(0),
    // Used with link normalization without deep linking
    UNIVERSAL(1),
    // Used for deferred deep linking
    DEFERRED(2),
    // Used for previous session deep linking
    PREVIOUS_DEFERRED(3),
    // Used for previous session normalization
    PREVIOUS_UNIVERSAL(4);

    companion object {
        /**
         * Unknown raw values map to NONE, so parsing a stored or received value never throws.
         */
        fun fromRawValue(value: Int): LynkType {
            return values().find { it.rawValue == value } ?: NONE
        }
    }
}
