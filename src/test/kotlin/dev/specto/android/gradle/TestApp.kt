/*
 * Shared test helpers. evaluateApp builds a fresh copy of the example app, setting the endpoint
 * property to a RecordingServer when one is given, and small Project extensions return the Specto
 * extension, the Specto task names and a variant's merged manifest. RecordingServer is an
 * in-process HTTP server on a free port whose status and reply tests can change between requests.
 */
package dev.specto.android.gradle

import com.sun.net.httpserver.HttpServer
import dev.specto.android.gradle.example.evaluate
import dev.specto.android.gradle.example.exampleBuildScript
import java.io.File
import java.net.InetSocketAddress
import org.gradle.api.Project

const val API_KEY = "test-key"

/**
 * Evaluates a copy of example/app in target/, pointed at the server when there is one.
 */
fun evaluateApp(
    server: RecordingServer? = null,
    android: Boolean = true,
    buildScript: Project.() -> Unit = { exampleBuildScript(API_KEY) }
): Project {
    // A new temp dir per call keeps the build outputs of different tests apart.
    val app = createTempDir("app", directory = File("target").apply { mkdirs() })
    File("example/app/src").copyRecursively(app.resolve("src"))
    app.resolve("local.properties").writeText("sdk.dir=${File("stubs/android-sdk").absolutePath}")
    val properties = listOfNotNull(server?.let { "specto.endpointOverride" to it.url }).toMap()
    return evaluate(app, properties, android, buildScript)
}

val Project.specto get() = extensions.getByType(SpectoPluginExtension::class.java)

/**
 * Any task name containing Specto counts.
 */
fun Project.spectoTasks() = tasks.names.filter { "Specto" in it }.toSet()

fun Project.mergedManifest(variant: String) = file("build/intermediates/merged_manifests/$variant/AndroidManifest.xml")

/**
 * A local upload server that records each request and answers with [status] and [answer].
 */
class RecordingServer : AutoCloseable {
    class Request(val query: String, val authorization: String?, val body: String)

    var status = 200
    var answer = """{"dashboardUrl": "http://localhost/dashboard"}"""
    val requests = mutableListOf<Request>()
    // Port 0 lets the system pick a free port, which url reads back.
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/v1/android/versions") { exchange ->
            requests += Request(exchange.requestURI.query, exchange.requestHeaders.getFirst("Authorization"),
                exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            // Length 0 makes the reply chunked, so answer may be any length.
            exchange.sendResponseHeaders(status, 0)
            exchange.responseBody.use { it.write(answer.toByteArray()) }
        }
        start()
    }
    val url get() = "http://localhost:${server.address.port}"

    override fun close() = server.stop(0)
}
