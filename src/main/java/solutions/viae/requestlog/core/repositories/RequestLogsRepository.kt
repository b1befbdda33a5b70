/*
 * Stores request logs and reads them back for one database id. Every call names its database, and
 * each result is a Response that carries either data or errors.
 */
package solutions.viae.requestlog.core.repositories

import java.time.ZonedDateTime
import solutions.viae.coreutils.domain.DatabaseId
import solutions.viae.coreutils.domain.Response
import solutions.viae.requestlog.core.domain.RequestLog

interface RequestLogsRepository {
    fun saveRequestLog(databaseId: DatabaseId, requestLog: RequestLog): Response<Long>

    fun getRequestLogs(databaseId: DatabaseId, after: ZonedDateTime): Response<List<RequestLog>>

    fun getRequestLogsFor(databaseId: DatabaseId, after: ZonedDateTime, userId: String): Response<List<RequestLog>>
}
