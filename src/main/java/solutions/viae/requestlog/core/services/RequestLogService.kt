/*
 * Defines the request-log operations that callers use. Unlike the repository's methods, they take
 * no database id. createRequestLog takes a nullable body and answers with an HTTP status and body,
 * while the reads return a Response.
 */
package solutions.viae.requestlog.core.services

import java.time.ZonedDateTime
import solutions.viae.coreutils.domain.Response
import solutions.viae.coreutils.service.ViaeHttpRequest
import solutions.viae.coreutils.service.ViaeHttpResponse
import solutions.viae.requestlog.core.domain.RequestLog

data class DoCreateRequestLogData(
    val tookInMilliSeconds: Long,
    val message: String?,
    val payloadSize: String?
)

interface RequestLogService {
    fun getLogs(after: ZonedDateTime): Response<List<RequestLog>>

    fun getLogsFor(after: ZonedDateTime, userId: String): Response<List<RequestLog>>

    fun createRequestLog(body: DoCreateRequestLogData?, httpRequest: ViaeHttpRequest): ViaeHttpResponse<*>

    fun saveRequestLog(requestLog: RequestLog)
}
