/*
 * Holds request logs in a process-local list and answers queries by filtering it on creation time
 * and optionally user. The database id is accepted but never used, so logs from all databases mix.
 */
package solutions.viae.requestlog.mongodb.repositories

import java.time.ZonedDateTime
import solutions.viae.coreutils.domain.DatabaseId
import solutions.viae.coreutils.domain.Response
import solutions.viae.requestlog.core.domain.RequestLog
import solutions.viae.requestlog.core.repositories.RequestLogsRepository

class InMemoryRequestLogsRepository : RequestLogsRepository {

    private val logs = mutableListOf<RequestLog>()


    override fun saveRequestLog(databaseId: DatabaseId, requestLog: RequestLog): Response<Long> {
        // we don't support database id filtering on in memory for now
        logs.add(requestLog)
        // Reports one saved log on every call, since each call appends exactly one entry.
        return Response.success(1L)
    }

    override fun getRequestLogs(databaseId: DatabaseId, after: ZonedDateTime): Response<List<RequestLog>> {
        println("WARN: in in memory database for request logs, database id filtering is not supported")
        // isAfter is strict: with after at 10:00, a log created at 10:00 is excluded and one at
        // 10:01 returned.
        val filtered = logs.filter { it.created.isAfter(after) }
        return Response.success(filtered)
    }

    override fun getRequestLogsFor(
        databaseId: DatabaseId,
        after: ZonedDateTime,
        userId: String
    ): Response<List<RequestLog>> {
        // we don't support database id filtering on in memory for now
        println("WARN: in in memory database for request logs, database id filtering is not supported")
        // The user must equal userId exactly, applied after the same strict time filter.
        val filtered = logs.filter { it.created.isAfter(after) }.filter { it.user == userId }
        return Response.success(filtered)
    }

}
