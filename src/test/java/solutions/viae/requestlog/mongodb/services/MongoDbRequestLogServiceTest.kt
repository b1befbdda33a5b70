/*
 * Tests MongoDbRequestLogService in each Environment against in-memory MongoDB servers started
 * once for the class. startMongo generates a self-signed PKCS12 keystore and makes it the JVM
 * trust store. It then starts a plain server and a TLS server that accepts only the credentials
 * service() sends. Each test builds a fresh service whose databases repository either resolves to
 * a name or fails.
 */
package solutions.viae.requestlog.mongodb.services

import de.bwaldvogel.mongo.MongoServer
import java.io.File
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.EnumSource
import solutions.viae.coreutils.domain.DatabaseId
import solutions.viae.coreutils.domain.Environment
import solutions.viae.coreutils.domain.ErrorMessage
import solutions.viae.coreutils.domain.Response
import solutions.viae.coreutils.service.ViaeHttpRequest
import solutions.viae.databasemanagement.core.api.repositories.Database
import solutions.viae.databasemanagement.core.api.repositories.ReadOnlyDatabasesRepository
import solutions.viae.requestlog.core.domain.RequestLog
import solutions.viae.requestlog.core.services.DoCreateRequestLogData
import solutions.viae.requestlog.stubs.startStandIn

/**
 * LOCAL runs against an in-process MongoDB at the MONGODB_HOST that surefire sets, PRODUCTION against
 * one with TLS and SCRAM-SHA-1 at localhost:27020.
 */
class MongoDbRequestLogServiceTest {

    companion object {
        private lateinit var servers: List<MongoServer>

        @BeforeAll
        @JvmStatic
        fun startMongo() {
            // Deleted first because keytool refuses a key pair under an alias the keystore already
            // holds. waitFor makes sure keytool has written the file before it is read.
            val keyStore = File("target/test-mongo.p12").apply { delete() }
            ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keyalg", "RSA", "-keystore", keyStore.path,
                "-storetype", "PKCS12", "-storepass", "changeit", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost").start().waitFor()
            // Set before any TLS connection opens, so the default trust store accepts the server's
            // self-signed localhost certificate from the same file.
            System.setProperty("javax.net.ssl.trustStore", keyStore.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
            // The second server's user and password match those that service() puts in
            // MongoConnectionProps.
            servers = listOf(startStandIn(port = 27018), startStandIn(port = 27020, user = "alice", password = "secret", keyStoreFile = keyStore.path, keyStorePassword = "changeit"))
        }

        @AfterAll
        @JvmStatic
        fun stopMongo() = servers.forEach { it.shutdownNow() }
    }

    /**
     * The caller's databases repository: the active database id resolves to databaseName, and a null
     * name makes that lookup fail.
     */
    private fun service(environment: Environment, databaseName: String?) = MongoDbRequestLogService.init(
        mongoConnectionProps = MongoConnectionProps(mongoServerAddresses = listOf("localhost:27020"), mongoUser = "alice", mongoPassword = "secret", mongoSource = "admin"),
        readOnlyDatabasesRepository = object : ReadOnlyDatabasesRepository {
            // Ignores its argument. A null name gives a failure with one error in the default
            // group.
            override fun get(databaseId: DatabaseId): Response<Database> =
                if (databaseName == null) Response.failure(listOf(ErrorMessage(this::class, "no database")))
                else Response.success(Database(name = databaseName))

            override fun getActiveDatabaseId(environment: Environment, applicationName: String) =
                Response.success(DatabaseId(applicationName))
        },
        environment = environment,
        applicationName = "app"
    )

    private fun request(user: String) = ViaeHttpRequest(url = "http://host/orders", path = "/orders", method = "GET", remoteAddress = "127.0.0.1", user = user)

    @ParameterizedTest
    @EnumSource(value = Environment::class, names = ["IN_MEMORY", "LOCAL", "PRODUCTION"])
    fun `logs requests and reads them back since a time, for everyone and for one user`(environment: Environment) {
        val service = service(environment, databaseName = "jobs")
        // Half a second after a whole second, so a text form that is not fixed-width would sort wrong.
        val after = ZonedDateTime.now(ZoneOffset.UTC).minusSeconds(1).withNano(500_000_000)

        assertEquals(200, service.createRequestLog(DoCreateRequestLogData(5, "alice's", null), request("alice")).status)
        service.createRequestLog(DoCreateRequestLogData(7, "bob's", "12"), request("bob"))
        val saved = RequestLog.from(request("bob"), responseTime = 3, freeText = null, payloadSize = "1")
        service.saveRequestLog(saved)
        // Created at the whole second before after, e.g. an after of 06.5 s gives 06.0 s. It is
        // written in another zone, so only the instant decides whether it is left out.
        service.saveRequestLog(saved.copy(id = "before", freeMessage = "before", created = after.withNano(0).withZoneSameInstant(ZoneId.of("Europe/Paris"))))

        val logs = service.getLogs(after).data
        // The expected set has no "before", so the earlier log must be filtered out. The null is
        // saved's free message, and toSet ignores how often each message appears.
        assertEquals(setOf("alice's", "bob's", null), logs.map { it.freeMessage }.toSet())
        // saved must come back equal in every field. So created has to keep its nanoseconds and
        // its UTC zone, because ZonedDateTime equality compares the zone too.
        assertTrue(saved in logs)
        // Compared as a list, so exactly one log for the user "alice" is expected, and the logs of
        // the other user are excluded.
        assertEquals(listOf("alice's"), service.getLogsFor(after, "alice").data.map { it.freeMessage })
    }

    @Test
    fun `a missing body is a bad request and saves nothing`() {
        val service = service(Environment.IN_MEMORY, databaseName = "jobs")

        val response = service.createRequestLog(null, request("alice"))

        assertEquals(400, response.status)
        assertEquals(listOf("do create body should not be null"), (response.body as List<*>).map { (it as ErrorMessage).message })
        // Nothing since a day ago is expected, so the rejected call wrote no log.
        assertEquals(listOf<RequestLog>(), service.getLogs(ZonedDateTime.now().minusDays(1)).data)
    }

    @Test
    fun `a failing database lookup fails getLogs with its errors and makes saveRequestLog throw`() {
        val service = service(Environment.LOCAL, databaseName = null)

        // getLogs returns the failure instead of throwing. The expected groups show the lookup
        // failure reported by two steps, in this order.
        assertEquals(listOf("input-validation", "transform"), service.getLogs(ZonedDateTime.now()).errors.map { it.errorGroup })
        // saveRequestLog returns nothing, so its failure surfaces as an IllegalStateException, the
        // same type that reading data of a failed Response throws.
        assertThrows(IllegalStateException::class.java) { service.saveRequestLog(RequestLog.from(request("alice"), 1, null, "1")) }
    }
}
