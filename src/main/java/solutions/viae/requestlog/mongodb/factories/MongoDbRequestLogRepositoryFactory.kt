/*
 * Picks and builds the request log repository once, at construction, from the environment.
 * IN_MEMORY gets a list-backed store; any other environment gets a MongoDB-backed repository on a
 * sync client. LOCAL connects by connection string, while every other environment builds
 * TLS-enabled client settings with SCRAM-SHA-1 credentials from the constructor arguments. Callers
 * read the outcome only through requestLogsRepository.
 */
package solutions.viae.requestlog.mongodb.factories

import com.mongodb.MongoClientSettings
import com.mongodb.MongoCredential
import com.mongodb.ServerAddress
import com.mongodb.client.MongoClient
import com.mongodb.client.MongoClients
import java.util.stream.Collectors
import solutions.viae.coreutils.domain.Environment
import solutions.viae.databasemanagement.core.api.repositories.ReadOnlyDatabasesRepository
import solutions.viae.requestlog.core.factories.CrudRequestLogRepositoryFactory
import solutions.viae.requestlog.core.repositories.RequestLogsRepository
import solutions.viae.requestlog.mongodb.repositories.InMemoryRequestLogsRepository
import solutions.viae.requestlog.mongodb.repositories.MongoDbRequestLogsRepository

class MongoDbRequestLogRepositoryFactory(
    private val environment: Environment,
    private val mongoServerAddresses: List<String>,
    private val mongoUserName: String,
    private val mongoPassword: String,
    private val mongoSource: String,
    private val readOnlyDatabasesRepository: ReadOnlyDatabasesRepository
) :
    CrudRequestLogRepositoryFactory {

    /**
     * Assigned exactly once, in whichever init branch runs, which Kotlin requires for a val
     * without initializer.
     */
    override val requestLogsRepository: RequestLogsRepository

    init {

        if (environment == Environment.IN_MEMORY) {
            requestLogsRepository = InMemoryRequestLogsRepository()
        } else {
            val mongoSyncClient: MongoClient
            // For LOCAL the server addresses, user name, password and source arguments are all
            // ignored.
            if (environment == Environment.LOCAL) {
                // falls back to a local default instance when MONGODB_HOST is not set
                mongoSyncClient = MongoClients.create(System.getenv("MONGODB_HOST") ?: "mongodb://localhost:27017")
            } else {
                // Each configured address string becomes one ServerAddress host, and mongoSource
                // serves as the credential's authentication database.
                val settings = MongoClientSettings.builder()
                    .applyToClusterSettings { builder -> builder.hosts(mongoServerAddresses.stream().map { ServerAddress(it) }.collect(Collectors.toList())) }
                    .applyToSslSettings { builder -> builder.enabled(true) }
                    .credential(MongoCredential.createScramSha1Credential(mongoUserName, mongoSource, mongoPassword.toCharArray()))
                    .build()
                mongoSyncClient = MongoClients.create(settings)
            }
            // The client goes straight into the repository; this factory keeps no reference of its
            // own to it.
            requestLogsRepository = MongoDbRequestLogsRepository(mongoSyncClient, readOnlyDatabasesRepository)
        }
    }


}
