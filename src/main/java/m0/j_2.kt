package m0

import concurrent.Completer

/** Starts work that ends by setting [completer]; returns a label for it. */
fun interface j_2 {
    fun u(completer: Completer): Any?
}
