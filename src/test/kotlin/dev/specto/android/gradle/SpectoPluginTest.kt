/*
 * Checks which Specto tasks evaluation registers for the example app's debug and release outputs.
 * It also checks that turning the plugin off, filtering variants or lacking the Android
 * application plugin behaves as configured.
 */
package dev.specto.android.gradle

import dev.specto.android.gradle.example.exampleBuildScript
import dev.specto.resilient.Resilient
import dev.specto.resilient.Resilient.Level.DEBUG_ALL
import org.gradle.api.Action
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class SpectoPluginTest {
    @Test
    fun `registers its tasks for each variant output`() {
        // The expected set follows exampleBuildScript: only debug gets an environment task and
        // only release a build ID task.
        assertEquals(
            setOf(
                "injectSpectoApiKeyDebug", "injectSpectoEnvironmentDebug", "uploadVersionToSpectoDebug",
                "injectSpectoApiKeyRelease", "injectSpectoBuildIdRelease", "uploadVersionToSpectoRelease"
            ),
            evaluateApp().spectoTasks()
        )
    }

    @Test
    fun `disabled, it registers nothing and leaves Resilient untouched`() {
        // Both globals are set to known values first, so finding them unchanged afterwards shows
        // the disabled plugin left them alone.
        Resilient.minimumLevelToThrow = DEBUG_ALL
        Resilient.onErrorHandle = null
        val project = evaluateApp { exampleBuildScript(API_KEY); specto.enabled = false }

        assertEquals(emptySet<String>(), project.spectoTasks())
        assertEquals(DEBUG_ALL, Resilient.minimumLevelToThrow)
        assertNull(Resilient.onErrorHandle)
    }

    @Test
    fun `a variant filter leaves out the variants it disables`() {
        val project = evaluateApp {
            exampleBuildScript(API_KEY)
            specto.variantFilter(Action { it.enabled = it.name != "debug" })
        }

        assertEquals(
            setOf("injectSpectoApiKeyRelease", "injectSpectoBuildIdRelease", "uploadVersionToSpectoRelease"),
            project.spectoTasks()
        )
    }

    @Test
    fun `without the Android application plugin it stops, or fails with failOnErrors`() {
        // Without failOnErrors the missing plugin must not throw.
        evaluateApp(android = false) {}

        val failure = assertThrows(Exception::class.java) {
            evaluateApp(android = false) { specto.failOnErrors = true }
        }
        // The message may sit on a wrapped cause, so the whole cause chain is searched.
        assertTrue(generateSequence<Throwable>(failure) { it.cause }
            .any { it.message!!.contains("\"com.android.application\" plugin") })
    }
}
