package r2

object f_2 {
    fun i(error: Throwable) = Result.failure<Any?>(error)
}
