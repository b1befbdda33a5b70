// Stand-in for the HTTP types of the outside library solutions.viae.coreutils, which can't be had
// here: a status and a body, and what a request log reads of a request.
package solutions.viae.coreutils.service

import solutions.viae.coreutils.domain.ErrorMessage

data class ViaeHttpRequest(
    val url: String,
    val path: String,
    val method: String,
    val remoteAddress: String,
    val userAgent: String? = null,
    val user: String? = null,
    val xForwardedFor: String? = null
)

open class ViaeHttpResponse<T>(val status: Int, val body: T)

class OkResponseType(body: Any?) : ViaeHttpResponse<Any?>(status = 200, body = body)

class BadRequestResponseType(errors: List<ErrorMessage>) : ViaeHttpResponse<List<ErrorMessage>>(status = 400, body = errors)
