// Stand-in for Play services' argument checks (com.google.android.gms.common.internal), which no
// registry here serves.
package com.google.android.gms.common.internal

object I_2 {
    /** Throws IllegalArgumentException with [message] unless [condition] holds. */
    fun a(message: String, condition: Boolean) {
        require(condition) { message }
    }
}
