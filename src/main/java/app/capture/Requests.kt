package app.capture

/** A capture request, by its [requestId]. */
class ProcessingRequest(val requestId: Int)

/** The failure [error] of the request with [requestId]. */
class RequestError(val requestId: Int, val error: Throwable)
