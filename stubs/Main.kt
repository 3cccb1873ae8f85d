// Stand-in replacement for the app's server, for manual runs and the start command: starts the
// in-memory StubServer, prints its origin and serves until the process is stopped.
package stubs

fun main() {
    val server = StubServer().start()
    println(server.origin)
    Thread.currentThread().join()
}
