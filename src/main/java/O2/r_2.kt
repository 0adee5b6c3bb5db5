package O2

import I.e_2
import I.n_2
import app.capture.ImageProxy

/** Passes images and failures to the consumers it is given; [a] is the pending request, if any. */
class r_2(private val images: (ImageProxy) -> Unit, private val failures: (e_2) -> Unit) {
    var a: n_2? = null

    fun g(image: ImageProxy) = images(image)

    fun i(error: e_2) = failures(error)
}
