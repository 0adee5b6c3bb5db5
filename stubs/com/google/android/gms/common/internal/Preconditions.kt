// Stand-in for Play services' argument checks (com.google.android.gms.common.internal), which no
// registry here serves.
package com.google.android.gms.common.internal

object Preconditions {
    /** Throws IllegalArgumentException with [message] unless [condition] holds. */
    fun checkArgument(condition: Boolean, message: Any) {
        require(condition) { message }
    }
}
