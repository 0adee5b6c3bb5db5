// Stand-in for ML Kit's vision-common input logging (com.google.android.gms.internal.mlkit_vision_common),
// which no registry here serves: it writes the frame's figures to android.util.Log.
package com.google.android.gms.internal.mlkit_vision_common

import android.os.SystemClock
import android.util.Log

class zzms(val tag: String) {
    companion object {
        /** The logger for the named component. */
        fun zzb(name: String) = zzms(name)
    }
}

object zzmu {
    fun zza(logger: zzms, format: Int, inputType: Int, startMs: Long, height: Int, width: Int, size: Int, rotation: Int) {
        Log.d(
            logger.tag,
            "format=$format inputType=$inputType ${width}x$height bytes=$size rotation=$rotation " +
                "elapsed=${SystemClock.elapsedRealtime() - startMs}ms",
        )
    }
}
