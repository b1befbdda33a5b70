/*
 * Holds one logged HTTP request and builds it from a ViaeHttpRequest. As a data class, two logs
 * are equal only when every field matches. The service test relies on this when it looks for a
 * saved log among those read back.
 */
package solutions.viae.requestlog.core.domain

import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.UUID
import solutions.viae.coreutils.service.ViaeHttpRequest

data class RequestLog(
    val id: String,
    val groupId: String?,
    val url: String,
    val path: String,
    val method: String,
    val remoteAddress: String,
    val tookInMilliSeconds: Long,
    val userAgent: String?,
    val user: String?,
    val xForwardedFor: String?,
    val created: ZonedDateTime,
    val errorMessage: String?,
    val responseCode: String?,
    val freeMessage: String?,
    val isFreeMessageLog: Boolean,
    val payloadSize: String
) {
    /**
     * Request fields are copied as they are. groupId, errorMessage and responseCode are always
     * null, created is the current UTC time and id is a random UUID, so two calls with the same
     * input give unequal logs. isFreeMessageLog follows freeText: "saved" gives true, null gives
     * false.
     */
    companion object {
        /**
         * A new log of the request, created now, with a new id and the free message.
         */
        fun from(httpRequest: ViaeHttpRequest, responseTime: Long, freeText: String?, payloadSize: String): RequestLog =
            RequestLog(
                id = UUID.randomUUID().toString(),
                groupId = null,
                url = httpRequest.url,
                path = httpRequest.path,
                method = httpRequest.method,
                remoteAddress = httpRequest.remoteAddress,
                tookInMilliSeconds = responseTime,
                userAgent = httpRequest.userAgent,
                user = httpRequest.user,
                xForwardedFor = httpRequest.xForwardedFor,
                created = ZonedDateTime.now(ZoneOffset.UTC),
                errorMessage = null,
                responseCode = null,
                freeMessage = freeText,
                isFreeMessageLog = freeText != null,
                payloadSize = payloadSize
            )
    }
}
