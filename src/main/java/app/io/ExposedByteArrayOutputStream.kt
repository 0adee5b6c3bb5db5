package app.io

import java.io.ByteArrayOutputStream

class ExposedByteArrayOutputStream : ByteArrayOutputStream {

    constructor() : super()

    constructor(size: Int) : super(size)

    // Hands out the internal buffer without copying it.
    fun getBuffer(): ByteArray? {
        return buf
    }

    /**
     * Returns the same internal buffer as getBuffer, but typed non-null.
     */
    val bufferNonNull: ByteArray
        get() = buf
}
