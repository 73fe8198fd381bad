/*
 * Runs the release upload task repeatedly against a RecordingServer with failOnErrors on, and
 * checks each failure's message and how many requests it sent.
 */
package dev.specto.android.gradle

import dev.specto.android.gradle.example.execute
import dev.specto.android.gradle.example.exampleBuildScript
import dev.specto.android.gradle.example.runTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class UploadVersionToSpectoTaskTest {
    @Test
    fun `refusals are reported, only 5xx is retried, and a bad manifest sends nothing`() {
        RecordingServer().use { server ->
            val project = evaluateApp(server) { exampleBuildScript(API_KEY); specto.failOnErrors = true }
            runTask(project, "assembleRelease")
            val upload = project.tasks.getByName("uploadVersionToSpectoRelease")
            fun failedUpload(): Pair<String?, Int> {
                // Clearing first makes the count hold that attempt's requests alone.
                server.requests.clear()
                return assertThrows(IllegalStateException::class.java) { execute(upload) }.message to
                    server.requests.size
            }

            server.answer = """{"error": "Invalid API key"}"""
            server.status = 401
            // A 401 is sent once, since 4xx is not retried.
            assertEquals("Invalid API key" to 1, failedUpload())
            server.status = 503
            // A 503 is sent three times in all, and the server's error text is still the message.
            assertEquals("Invalid API key" to 3, failedUpload())

            val manifest = project.mergedManifest("release")
            // A build ID other than the injected one is refused.
            AndroidManifest(manifest).putMetaData(AndroidManifest.BUILD_ID, "other")
            val (wrongBuildId, sentWithWrongBuildId) = failedUpload()
            assertTrue(wrongBuildId!!.startsWith("The build ID found in the manifest was invalid"))
            // The copied source manifest has no key, so this attempt fails too. The last assertion
            // shows that neither it nor the wrong build ID sent any request.
            project.file("src/main/AndroidManifest.xml").copyTo(manifest, overwrite = true)
            val (noApiKey, sentWithoutApiKey) = failedUpload()
            assertTrue(noApiKey!!.contains("the API key could not be found"))
            assertEquals(0 to 0, sentWithWrongBuildId to sentWithoutApiKey)
        }
    }
}
