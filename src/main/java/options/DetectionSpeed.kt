package options

/**
 * Sets how often frames reach the detector.
 */
enum class DetectionSpeed {
    /** One frame at a time, then wait the detection timeout. */
    NORMAL,

    /** Every frame. */
    UNRESTRICTED,
}
