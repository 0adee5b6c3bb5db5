/*
 * Represents a frame as either a bitmap or a camera Image, with a width, height and rotation. The
 * bitmap constructor takes its size from the bitmap. The Image constructor accepts the size and
 * rotation as given, and only fromBitmap checks the rotation.
 */
package visionimage

import android.graphics.Bitmap
import android.media.Image
import com.google.android.gms.common.internal.Preconditions

/** A frame to detect in: a bitmap, or a camera image read through its Y plane. */
class FrameImage private constructor(
    val bitmap: Bitmap?,
    val image: Image?,
    val width: Int,
    val height: Int,
    val rotation: Int,
) {
    constructor(bitmap: Bitmap, rotation: Int) : this(bitmap, null, bitmap.width, bitmap.height, rotation)

    constructor(image: Image, width: Int, height: Int, rotation: Int) : this(null, image, width, height, rotation)

    companion object {
        fun fromBitmap(bitmap: Bitmap, rotation: Int): FrameImage {
            checkRotation(rotation)
            return FrameImage(bitmap, rotation)
        }

        fun checkRotation(rotation: Int) {
            // Any value other than the four right angles, such as -90 or 360, makes checkArgument
            // throw IllegalArgumentException.
            Preconditions.checkArgument(rotation in setOf(0, 90, 180, 270), "Invalid rotation. Only 0, 90, 180, 270 are supported currently.")
        }
    }
}
