package bitmaps

import android.graphics.Bitmap

object BitmapTools {
    /** A new ARGB_8888 copy with the colours inverted, so that light-on-dark codes read. */
    fun process(bitmap: Bitmap): Bitmap {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        for (i in pixels.indices) {
            // XOR with 0x00FFFFFF flips red, green and blue but keeps alpha. For example,
            // 0xFF102030 becomes 0xFFEFDFCF.
            pixels[i] = pixels[i] xor 0x00FFFFFF
        }
        return Bitmap.createBitmap(pixels, bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
    }
}
