package I

/** A capture request, by its id [a]. */
class n_2(val a: Int)

/** The failure [b] of the request with id [a]. */
class e_2(val a: Int, val b: Throwable)
