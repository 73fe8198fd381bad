/*
 * Builds the example app and checks what the Specto tasks leave in its merged manifests. Release
 * gets the API key and a build ID matching the uploaded one, debug gets the key and the
 * development environment without a build ID, and a null key removes the key task. It also checks
 * how a key or build ID is picked across several manifests.
 */
package dev.specto.android.gradle

import dev.specto.android.gradle.example.exampleBuildScript
import dev.specto.android.gradle.example.runTask
import dev.specto.resilient.Resilient
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class InjectManifestTaskTest {
    @Test
    fun `assembleRelease injects the API key and build ID that the upload sends`() {
        RecordingServer().use { server ->
            val project = evaluateApp(server)
            runTask(project, "assembleRelease")

            val manifest = AndroidManifest(project.mergedManifest("release"))
            assertEquals(API_KEY, manifest.spectoApiKey())
            assertFalse(AndroidManifest.ENVIRONMENT in project.mergedManifest("release").readText())
            // single() also requires exactly one upload for the release build.
            val request = server.requests.single()
            assertEquals("Bearer $API_KEY", request.authorization)
            // The build ID read back from the manifest must be the one in the query, tying
            // injection to upload.
            assertEquals(
                "applicationId=dev.specto.example&versionCode=3&versionName=1.2.0&buildId=${manifest.spectoBuildId()}",
                request.query
            )
            assertEquals(project.file("build/outputs/mapping/release/mapping.txt").readText(), request.body)
        }
    }

    @Test
    fun `assembleDebug injects the API key and the development environment`() {
        RecordingServer().use { server ->
            val project = evaluateApp(server)
            runTask(project, "assembleDebug")

            val manifest = AndroidManifest(project.mergedManifest("debug"))
            assertEquals(API_KEY, manifest.spectoApiKey())
            assertNull(manifest.spectoBuildId())
            assertTrue("android:name=\"${AndroidManifest.ENVIRONMENT}\" android:value=\"development\"" in
                project.mergedManifest("debug").readText())
        }
    }

    @Test
    fun `without an API key there is no API key task`() {
        assertEquals(
            setOf("injectSpectoEnvironmentDebug", "uploadVersionToSpectoDebug",
                "injectSpectoBuildIdRelease", "uploadVersionToSpectoRelease"),
            evaluateApp { exampleBuildScript(apiKey = null) }.spectoTasks()
        )
    }

    @Test
    fun `API keys and build IDs are found only where all manifests agree`() {
        // No Resilient report can throw for the rest of this test. The level is global state that
        // other tests set too.
        Resilient.minimumLevelToThrow = Resilient.Level.DEBUG_NONE
        val (a, alsoA, b, none) = listOf("a", "a", "b", null).map { value ->
            val app = File("example/app/src/main/AndroidManifest.xml")
            // Each manifest is a fresh copy under target, so the four can differ. none keeps the
            // app manifest, which has neither entry.
            AndroidManifest(app.copyTo(createTempFile(directory = File("target")), true)).apply {
                value?.let { putMetaData(AndroidManifest.API_KEY, it); putMetaData(AndroidManifest.BUILD_ID, it) }
            }
        }
        // Agreeing values win even beside a manifest without them, so [a, alsoA, none] gives a.
        // Disagreement or no value at all gives null.
        val cases = listOf(listOf(a, alsoA, none) to "a", listOf(a, b) to null, listOf(none) to null)
        for ((manifests, expected) in cases) {
            assertEquals(expected, manifests.findSpectoApiKey())
            assertEquals(expected, manifests.findSpectoBuildId())
        }

        b.putMetaData(AndroidManifest.API_KEY, "c")
        assertEquals("c", b.spectoApiKey())
    }
}
