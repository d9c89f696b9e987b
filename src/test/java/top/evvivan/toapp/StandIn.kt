package top.evvivan.toapp

import standin.StandInServer
import java.io.File
import java.nio.file.Files
import javax.net.ssl.HttpsURLConnection

/** Test helper: runs the stand-in server on files the test writes ("host/path" to content). */
object StandIn {
    fun serve(files: Map<String, String>): StandInServer {
        val root = Files.createTempDirectory("stand-in-root").toFile()
        files.forEach { (path, body) -> File(root, path).apply { parentFile.mkdirs() }.writeText(body) }
        val server = StandInServer.start(root, 443)
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientContext().socketFactory)
        return server
    }

    /** Forgets the state a singleton `object` keeps between tests: sets the named fields to null or empty. */
    fun reset(target: Any, vararg fields: String) {
        fields.forEach { name ->
            val field = target.javaClass.getDeclaredField(name).apply { isAccessible = true }
            field.set(target, if (List::class.java.isAssignableFrom(field.type)) emptyList<Any>() else null)
        }
    }

    /** Waits (up to 10 s) until [done] holds, letting the main looper run meanwhile. */
    fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) Semantics.settle(32)
    }
}
