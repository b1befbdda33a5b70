// Stand-in for a MongoDB server, for the example: mongo-java-server's in-memory backend on localhost.
// Arguments: [port], 27017 unless given. It serves until stopped (Ctrl-C).
package solutions.viae.requestlog.stubs

import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 27017
    val server = MongoServer(MemoryBackend())
    server.bind("localhost", port)
    Runtime.getRuntime().addShutdownHook(Thread { server.shutdownNow() })
    println("MongoDB stand-in serving at localhost:$port")
    Thread.currentThread().join()
}
