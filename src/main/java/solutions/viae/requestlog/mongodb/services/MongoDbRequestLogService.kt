/*
 * Reads and writes request logs through MongoDB-backed repositories for the RequestLogService
 * interface. Every operation first asks readOnlyDatabasesRepository for the active database id of
 * the configured environment and applicationName, then passes that id to the factory's
 * requestLogsRepository. Reads turn a null result list into an empty one, and createRequestLog
 * checks the body, builds a RequestLog from the HTTP request and hands it to saveRequestLog.
 */
package solutions.viae.requestlog.mongodb.services

import java.time.ZonedDateTime

import solutions.viae.coreutils.domain.Environment
import solutions.viae.coreutils.domain.ErrorMessage
import solutions.viae.coreutils.domain.Response
import solutions.viae.coreutils.service.BadRequestResponseType
import solutions.viae.coreutils.service.OkResponseType
import solutions.viae.coreutils.service.ViaeHttpRequest
import solutions.viae.coreutils.service.ViaeHttpResponse
import solutions.viae.databasemanagement.core.api.repositories.ReadOnlyDatabasesRepository
import solutions.viae.requestlog.core.domain.RequestLog
import solutions.viae.requestlog.core.services.DoCreateRequestLogData
import solutions.viae.requestlog.core.services.RequestLogService
import solutions.viae.requestlog.mongodb.factories.MongoDbRequestLogRepositoryFactory

/**
 * The constructor is private, so the companion init is the only way to build an instance.
 */
class MongoDbRequestLogService private constructor(
    private val repositoryFactory: MongoDbRequestLogRepositoryFactory,
    private val readOnlyDatabasesRepository: ReadOnlyDatabasesRepository,
    internal val environment: Environment,
    private val applicationName: String
) : RequestLogService {

    companion object {
        /**
         * Passes the same environment and readOnlyDatabasesRepository to both the repository
         * factory and the service, and exposes the result only as RequestLogService.
         */
        fun init(
            mongoConnectionProps: MongoConnectionProps,
            readOnlyDatabasesRepository: ReadOnlyDatabasesRepository,
            environment: Environment,
            applicationName: String
        ): RequestLogService {
            return MongoDbRequestLogService(
                repositoryFactory = MongoDbRequestLogRepositoryFactory(
                    mongoServerAddresses = mongoConnectionProps.mongoServerAddresses,
                    mongoUserName = mongoConnectionProps.mongoUser,
                    mongoPassword = mongoConnectionProps.mongoPassword,
                    mongoSource = mongoConnectionProps.mongoSource,
                    environment = environment,
                    readOnlyDatabasesRepository = readOnlyDatabasesRepository
                ),
                environment = environment,
                readOnlyDatabasesRepository = readOnlyDatabasesRepository,
                applicationName = applicationName
            )
        }
    }

    override fun getLogs(after: ZonedDateTime): Response<List<RequestLog>> {
        // The active database is looked up again on every call; the orElse lambda wraps the error
        // value in an IllegalStateException naming the environment, and the result is asserted
        // non-null with !!.
        val databaseId = readOnlyDatabasesRepository.getActiveDatabaseId(environment, applicationName)
            .orElse { IllegalStateException("Could not get active database for environment ${environment.name}: $it") }!!
        return repositoryFactory.requestLogsRepository.getRequestLogs(databaseId, after)
            .map { requestLogs -> requestLogs?.map { it.copy() } ?: emptyList()  }
    }

    override fun getLogsFor(
        after: ZonedDateTime,
        userId: String
    ): Response<List<RequestLog>> {
        val databaseId = readOnlyDatabasesRepository.getActiveDatabaseId(environment, applicationName)
            .orElse { IllegalStateException("Could not get active database for environment ${environment.name}: $it") }!!

        // This uses the same lookup and null-to-empty handling as getLogs, with results limited to
        // the given userId.
        return repositoryFactory.requestLogsRepository
            .getRequestLogsFor(databaseId, after, userId)
            .map { requestLogs -> requestLogs?.map { it.copy() } ?: emptyList() }
    }

    override fun createRequestLog(
        body: DoCreateRequestLogData?,
        httpRequest: ViaeHttpRequest
    ): ViaeHttpResponse<*> {
        // A missing body produces a bad-request response with a single ErrorMessage, and nothing
        // is saved.
        return if (body == null) {
            BadRequestResponseType(listOf(
                ErrorMessage(
                    clazz = MongoDbRequestLogService::class,
                    message = "do create body should not be null"
                )
            ))
        } else {
            // The log is built from the HTTP request plus the body's timing and message; a null
            // payloadSize is stored as "not-set".
            saveRequestLog(
                RequestLog.from(
                    httpRequest = httpRequest,
                    responseTime = body.tookInMilliSeconds,
                    freeText = body.message,
                    payloadSize = body.payloadSize ?: "not-set"
                )
            )
            // The OK response has no body and is returned only after saveRequestLog has returned.
            OkResponseType(null)
        }
    }

    override fun saveRequestLog(requestLog: RequestLog) {
        val databaseId = readOnlyDatabasesRepository.getActiveDatabaseId(environment, applicationName)
            .orElse { IllegalStateException("Could not get active database for environment ${environment.name}: $it") }!!
        // The repository receives the resolved database id and the log passed through copy(); the
        // orElse lambda wraps any save error in an IllegalStateException.
        repositoryFactory.requestLogsRepository
            .saveRequestLog(
                databaseId = databaseId,
                requestLog = requestLog.copy()
            )
            .orElse { IllegalStateException("Could not save request log: $it") }
    }
}
