/*
 * Stores and reads HTTP request log entries in MongoDB, in a collection named by COLLECTION_NAME
 * inside a database whose name is looked up by DatabaseId. Each public method runs inside
 * runValid: it resolves the database name, then converts or queries, and each step is wrapped in
 * tryTransform with an ErrorMessage tagged by an error group. Later steps run inside and(...)
 * blocks keyed by those group names and use the earlier values with !!. The companion object holds
 * the conversion between RequestLog and BSON Document, in both directions, and the query that both
 * read methods share.
 */
package solutions.viae.requestlog.mongodb.repositories

import com.mongodb.client.MongoClient
import com.mongodb.client.model.Filters
import java.time.ZonedDateTime
import org.bson.Document
import org.bson.conversions.Bson
import solutions.viae.coreutils.domain.DatabaseId
import solutions.viae.coreutils.domain.ErrorMessage
import solutions.viae.coreutils.domain.Response
import solutions.viae.coreutils.utils.DateUtils
import solutions.viae.coreutils.utils.runValid
import solutions.viae.databasemanagement.core.api.repositories.ReadOnlyDatabasesRepository
import solutions.viae.requestlog.core.domain.RequestLog
import solutions.viae.requestlog.core.repositories.RequestLogsRepository

/**
 * The database name is resolved again on every call, so each call goes to whatever database
 * databasesRepository maps the id to at that moment.
 */
class MongoDbRequestLogsRepository(private val mongoClient: MongoClient, private val databasesRepository: ReadOnlyDatabasesRepository) : RequestLogsRepository {

    /**
     * The result is a count, and it is fixed at 1 because exactly one document is inserted per
     * call.
     */
    override fun saveRequestLog(databaseId: DatabaseId, requestLog: RequestLog): Response<Long> {
        return runValid {
            val dbName = tryTransform(
                { databasesRepository.get(databaseId).data.name },
                error("could not get database for ${databaseId.asString()}", "input-validation")
            )

            val document = tryTransform(
                { toDocument(requestLog).data },
                error("could not transform to mongodb documents", "input-validation")
            )

            // The insert is gated by the same "input-validation" group that tags the two steps
            // above, and it dereferences their results with !!.
            and("input-validation") {
                tryTransform(
                    { mongoClient.getDatabase(dbName!!).getCollection(COLLECTION_NAME).insertOne(document!!) },
                    error("could not insert request logs on database $dbName", "do-action")
                )
            }

            respond { 1L }
        }
    }

    /**
     * Returns every entry whose stored created value is at or after the given time, from the
     * database behind databaseId.
     */
    override fun getRequestLogs(databaseId: DatabaseId, after: ZonedDateTime): Response<List<RequestLog>> {
        return runValid {
            val dbName = tryTransform(
                    { databasesRepository.get(databaseId).data.name },
                    error("could not get database for ${databaseId.asString()}", "input-validation")
            )

            // This calls the four-argument companion overload with a null userId, so the query
            // filters on time only and the call does not recurse.
            val documents = tryTransform(
                { getRequestLogs(mongoClient, dbName!!, after, null) },
                error("could not read/filter request logs from database based upon timestamp", "transform")
            )

            // Mapping is gated on both earlier groups, because it needs dbName from the lookup
            // step and documents from the query step.
            val result = and("input-validation", "transform") {
                tryTransform(
                    { mapToRequestLogs(documents!!) },
                    error("could not transform request log documents to domain objects for based upon timestamp", "do-action")
                )
            }

            respond { result!! }
        }
    }
    /**
     * Same flow as getRequestLogs, except userId is passed on, so the query also requires the
     * stored user field to equal it.
     */
    override fun getRequestLogsFor(databaseId: DatabaseId, after: ZonedDateTime, userId: String): Response<List<RequestLog>> {
        return runValid {
            val dbName = tryTransform(
                    { databasesRepository.get(databaseId).data.name },
                    error("could not get database for ${databaseId.asString()}", "input-validation")
            )

            val documents = tryTransform(
                { getRequestLogs(mongoClient, dbName!!, after, userId) },
                error("could not read/filter request logs from database based upon timestamp and user", "transform")
            )

            val result = and("input-validation", "transform") {
                tryTransform(
                    { mapToRequestLogs(documents!!) },
                    error("could not transform request log documents to domain objects for based upon timestamp and user", "do-action")
                )
            }

            respond { result!! }
        }
    }

    companion object {
        private const val COLLECTION_NAME = "request_logs"
        /**
         * Field names here must match the keys read in mapToRequestLogs and the "created" and
         * "user" keys queried in getRequestLogs. The timestamp is stored as the string from
         * DateUtils.toString, not as a BSON date.
         */
        fun toDocument(requestLog: RequestLog): Response<Document> {
            return Response.success(Document()
                .append("id", requestLog.id)
                .append("groupId", requestLog.groupId)
                .append("url", requestLog.url)
                .append("path", requestLog.path)
                .append("method", requestLog.method)
                .append("remoteAddress", requestLog.remoteAddress)
                .append("tookInMilliSeconds", requestLog.tookInMilliSeconds)
                .append("userAgent", requestLog.userAgent)
                .append("user", requestLog.user)
                .append("xForwardedFor", requestLog.xForwardedFor)
                .append("created", DateUtils.toString(requestLog.created))
                .append("errorMessage", requestLog.errorMessage)
                .append("responseCode", requestLog.responseCode)
                .append("freeMessage", requestLog.freeMessage)
                .append("isFreeMessageLog", requestLog.isFreeMessageLog)
                .append("payloadSize", requestLog.payloadSize)
            )
        }

        /**
         * Reads each key back with the getter that matches its stored type. created is parsed from
         * its string form, and getString gives null for an absent key.
         */
        fun mapToRequestLogs(documents: List<Document>): List<RequestLog> {
            return documents.map { d ->
                RequestLog(
                    id = d.getString("id"),
                    groupId = d.getString("groupId"),
                    url = d.getString("url"),
                    path = d.getString("path"),
                    method = d.getString("method"),
                    remoteAddress = d.getString("remoteAddress"),
                    tookInMilliSeconds = d.getLong("tookInMilliSeconds"),
                    userAgent = d.getString("userAgent"),
                    user = d.getString("user"),
                    xForwardedFor = d.getString("xForwardedFor"),
                    created = DateUtils.toTimeStamp(d.getString("created")),
                    errorMessage = d.getString("errorMessage"),
                    responseCode = d.getString("responseCode"),
                    freeMessage = d.getString("freeMessage"),
                    isFreeMessageLog = d.getBoolean("isFreeMessageLog"),
                    payloadSize = d.getString("payloadSize")
                )
            }
        }

        fun getRequestLogs(mongoClient: MongoClient, dbName: String, after: ZonedDateTime, userId: String?): List<Document> {
            // Both branches compare created as strings, so the order used by gte is the order of
            // the text that DateUtils.toString produces.
            val filter: Bson = if (userId == null) {
                Filters.gte("created", DateUtils.toString(after))
            } else {
                Filters.and(
                    Filters.gte("created", DateUtils.toString(after)),
                    Filters.eq("user", userId)
                )
            }

            // toList pulls every matching document into memory at once, with no limit and no sort.
            return mongoClient.getDatabase(dbName).getCollection(COLLECTION_NAME).find(filter).toList()
        }

        /**
         * Every error is tagged with this class, which lets the message and group name the step
         * that failed.
         */
        fun error(message: String, errorGroup: String): ErrorMessage =
            ErrorMessage(MongoDbRequestLogsRepository::class, message, errorGroup)
    }
}
