// Stand-in for a MongoDB server, for the example and the tests: mongo-java-server's in-memory backend on localhost.
// Arguments: [port [user password keystore keystorePassword]], port 27017 unless given. Given a user,
// it serves TLS with the PKCS12 keystore's key and answers the SCRAM-SHA-1 conversation for that one
// user only. It serves until stopped (Ctrl-C).
package solutions.viae.requestlog.stubs

import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend
import de.bwaldvogel.mongo.bson.BinData
import de.bwaldvogel.mongo.bson.Document
import de.bwaldvogel.mongo.exception.MongoServerError
import io.netty.channel.Channel
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Answers saslStart and saslContinue as a MongoDB server does for SCRAM-SHA-1, for one user.
 */
class ScramSha1Backend(private val user: String, password: String) : MemoryBackend() {
    private val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
    private val iterations = 10000

    // MongoDB's SCRAM-SHA-1 salts the hex MD5 of "user:mongo:password".
    private val saltedPassword = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(
        PBEKeySpec(hex(MessageDigest.getInstance("MD5").digest("$user:mongo:$password".toByteArray())).toCharArray(), salt, iterations, 160)
    ).encoded

    /**
     * The auth message so far (client-first-bare and server-first) of each open conversation.
     */
    private val conversations = ConcurrentHashMap<Channel, String>()
    private val authenticated = ConcurrentHashMap.newKeySet<Channel>()

    /**
     * Like a MongoDB server with authentication on, it answers only the handshake before the conversation.
     */
    override fun handleCommand(channel: Channel, databaseName: String, command: String, query: Document): Document {
        if (command != "saslStart" && command != "saslContinue") {
            if (channel !in authenticated && command.lowercase() !in listOf("hello", "ismaster")) {
                throw MongoServerError(13, "Unauthorized", "command $command requires authentication")
            }
            return super.handleCommand(channel, databaseName, command, query)
        }
        val message = String((query["payload"] as BinData).data)
        val fields = message.split(",").associate { it.substringBefore("=") to it.substringAfter("=") }
        if (command == "saslStart") {
            if (fields["n"] != user) throw authenticationFailed()
            val serverFirst = "r=${fields["r"]}${hex(ByteArray(12).also { SecureRandom().nextBytes(it) })},s=${Base64.getEncoder().encodeToString(salt)},i=$iterations"
            conversations[channel] = message.substringAfter("n,,") + "," + serverFirst
            return answer(payload = serverFirst, done = false)
        }
        val authMessage = (conversations.remove(channel) ?: throw authenticationFailed()) + "," + message.substringBefore(",p=")
        val clientKey = hmac(saltedPassword, "Client Key")
        val signature = hmac(MessageDigest.getInstance("SHA-1").digest(clientKey), authMessage)
        val proof = ByteArray(clientKey.size) { (clientKey[it].toInt() xor signature[it].toInt()).toByte() }
        if (!MessageDigest.isEqual(proof, Base64.getDecoder().decode(fields["p"] ?: ""))) throw authenticationFailed()
        authenticated.add(channel)
        return answer(payload = "v=" + Base64.getEncoder().encodeToString(hmac(hmac(saltedPassword, "Server Key"), authMessage)), done = true)
    }

    override fun handleClose(channel: Channel) {
        authenticated.remove(channel)
        conversations.remove(channel)
        super.handleClose(channel)
    }

    private fun answer(payload: String, done: Boolean) =
        Document("conversationId", 1).append("done", done).append("payload", BinData(payload.toByteArray())).append("ok", 1)

    private fun authenticationFailed() = MongoServerError(18, "AuthenticationFailed", "Authentication failed.")

    private fun hmac(key: ByteArray, text: String): ByteArray =
        Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")) }.doFinal(text.toByteArray())

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
}

/**
 * Serves on localhost at the port; given a user, with TLS and SCRAM-SHA-1 for that user only.
 */
fun startStandIn(port: Int, user: String? = null, password: String = "", keyStoreFile: String = "", keyStorePassword: String = ""): MongoServer {
    val server = if (user == null) MongoServer(MemoryBackend()) else {
        val keyStore = KeyStore.getInstance("PKCS12").apply { File(keyStoreFile).inputStream().use { load(it, keyStorePassword.toCharArray()) } }
        val alias = keyStore.aliases().nextElement()
        MongoServer(ScramSha1Backend(user = user, password = password)).apply {
            enableSsl(keyStore.getKey(alias, keyStorePassword.toCharArray()) as PrivateKey, null, keyStore.getCertificate(alias) as X509Certificate)
        }
    }
    server.bind("localhost", port)
    return server
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 27017
    val server = if (args.size < 5) startStandIn(port = port) else startStandIn(port = port, user = args[1], password = args[2], keyStoreFile = args[3], keyStorePassword = args[4])
    Runtime.getRuntime().addShutdownHook(Thread { server.shutdownNow() })
    println("MongoDB stand-in serving at localhost:$port" + if (args.size < 5) "" else " with TLS, for user ${args[1]}")
    Thread.currentThread().join()
}
