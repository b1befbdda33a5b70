/*
 * Runs the request-log service end to end. It builds MongoDbRequestLogService from the
 * command-line arguments and from a databases repository that names each database after its id. It
 * writes logs through both createRequestLog and saveRequestLog, then reads them back for everyone
 * and for one user. Both reads use the time taken before the writes, and each read's data is
 * printed.
 */
package solutions.viae.requestlog.example

import java.time.ZonedDateTime
import solutions.viae.coreutils.domain.DatabaseId
import solutions.viae.coreutils.domain.Environment
import solutions.viae.coreutils.domain.Response
import solutions.viae.coreutils.service.ViaeHttpRequest
import solutions.viae.databasemanagement.core.api.repositories.Database
import solutions.viae.databasemanagement.core.api.repositories.ReadOnlyDatabasesRepository
import solutions.viae.requestlog.core.domain.RequestLog
import solutions.viae.requestlog.core.services.DoCreateRequestLogData
import solutions.viae.requestlog.mongodb.services.MongoConnectionProps
import solutions.viae.requestlog.mongodb.services.MongoDbRequestLogService

/**
 * The caller's part: one active database, named "example".
 */
object ExampleDatabases : ReadOnlyDatabasesRepository {
    /**
     * Any id resolves to a database of the same name, so the active id below gives a database
     * named "example".
     */
    override fun get(databaseId: DatabaseId) = Response.success(Database(name = databaseId.asString()))

    override fun getActiveDatabaseId(environment: Environment, applicationName: String) = Response.success(DatabaseId("example"))
}

/**
 * Runs the library's jobs. Arguments: the environment (IN_MEMORY or LOCAL), or PRODUCTION followed by
 * the server addresses (comma-separated host:port), user, password and source.
 */
fun main(args: Array<String>) {
    // Each missing argument falls back by index. With no arguments the environment is IN_MEMORY,
    // the address is localhost:27017, user and password are empty and the source is admin. A name
    // other than the three enum constants makes valueOf throw IllegalArgumentException.
    val service = MongoDbRequestLogService.init(
        mongoConnectionProps = MongoConnectionProps(
            mongoServerAddresses = args.getOrElse(1) { "localhost:27017" }.split(","),
            mongoUser = args.getOrElse(2) { "" },
            mongoPassword = args.getOrElse(3) { "" },
            mongoSource = args.getOrElse(4) { "admin" }
        ),
        readOnlyDatabasesRepository = ExampleDatabases,
        environment = Environment.valueOf(args.getOrElse(0) { "IN_MEMORY" }),
        applicationName = "example"
    )
    // Taken before the first write, so every log created below is made after it. Both reads use it
    // as their lower bound.
    val start = ZonedDateTime.now()
    fun request(user: String) = ViaeHttpRequest(url = "http://localhost/orders", path = "/orders", method = "POST", remoteAddress = "127.0.0.1", user = user)

    for (user in listOf("alice", "bob")) {
        service.createRequestLog(body = DoCreateRequestLogData(tookInMilliSeconds = 12, message = "$user ordered", payloadSize = "2kB"), httpRequest = request(user))
    }
    // The test of this case expects status 400, a list of ErrorMessage as the body, and no log
    // saved.
    val badRequest = service.createRequestLog(body = null, httpRequest = request("alice"))
    println("missing body: ${badRequest.status} ${badRequest.body}")
    // Skips createRequestLog. The responseTime of 30 becomes tookInMilliSeconds, and the non-null
    // freeText sets isFreeMessageLog to true.
    service.saveRequestLog(RequestLog.from(httpRequest = request("bob"), responseTime = 30, freeText = "saved for bob", payloadSize = "1kB"))

    println("getLogs since $start:")
    // Reading data of a failed Response throws IllegalStateException, so a failed database lookup
    // ends main here.
    service.getLogs(after = start).data.forEach { println("  ${it.user}: ${it.freeMessage} (${it.method} ${it.path}, ${it.created})") }
    println("getLogsFor alice:")
    service.getLogsFor(after = start, userId = "alice").data.forEach { println("  ${it.user}: ${it.freeMessage} (${it.created})") }
}
