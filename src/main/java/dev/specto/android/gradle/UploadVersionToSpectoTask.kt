/*
 * Uploads one application version to a remote service as a Gradle task, sending the application
 * ID, version code and name, an optional mapping file and an optional build ID. `upload` first
 * reads the output's manifests for an API key and, when a build ID was given, checks it against
 * the manifest before any network call. The upload then runs through `retryWithBackoff`, which
 * repeats a fresh `SpectoService` call while the response asks for a retry. `versionName` and
 * `mapping` are computed getters that use reflection on Android plugin objects, so they are
 * evaluated again on every attempt.
 */
package dev.specto.android.gradle

import com.android.build.gradle.api.ApkVariantOutput
import com.android.build.gradle.api.ApplicationVariant
import com.android.build.gradle.api.BaseVariantOutput
import dev.specto.android.gradle.ext.manifests
import dev.specto.resilient.Resilient
import dev.specto.resilient.clientDebug
import java.io.File
import javax.inject.Inject
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberFunctions
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible
import org.gradle.api.DefaultTask
import org.gradle.api.file.FileCollection
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskAction

internal open class UploadVersionToSpectoTask @Inject constructor(
    private val endpoint: String,
    private val variant: ApplicationVariant,
    private val output: BaseVariantOutput,
    minifiedBuildId: String
) : DefaultTask() {
    /**
     * An empty build ID becomes null, which skips the manifest check in `upload` and is sent as
     * null.
     */
    private val minifiedBuildId = if (minifiedBuildId.isEmpty()) null else minifiedBuildId

    private val mapping: File? get() {
        return if (variant.buildType.isMinifyEnabled) {
            // The mapping is looked up by reflection as `getMappingFileProvider`; when no such
            // function exists, `mappingFile` is read instead. `singleFile` throws unless the
            // collection holds exactly one file.
            val function = variant::class.memberFunctions.find { it.name == "getMappingFileProvider" }
            if (function != null) {
                val provider = function.call(variant) as Provider<FileCollection>
                provider.get().singleFile
            } else {
                variant.mappingFile
            }
        } else {
            null
        }
    }

    /**
     * Resolution order: the internal output's `versionName` property, then the APK output's
     * version name override, then the variant's own version name.
     */
    private val versionName: String
        get() {
            // The `variantOutput` property isn't part of the public API, so it is read through
            // reflection.
            val internalVariantOutput =
                output::class.memberProperties.find { it.name == "variantOutput" }?.run {
                    isAccessible = true
                    @Suppress("UNCHECKED_CAST")
                    val property = this as KProperty1<Any, Any>
                    property.get(output)
                }

            // When the internal output or its `versionName` property is absent, control falls
            // through to the override lookup below.
            internalVariantOutput?.run {
                val property = this::class.memberProperties.find { it.name == "versionName" }
                if (property != null) {
                    @Suppress("UNCHECKED_CAST")
                    val version = property as KProperty1<Any, Property<String>>
                    return version.get(this).get()
                }
            }

            // Handle APK output override, in case they have changed the versions.
            val versionNameOverride = if (output is ApkVariantOutput) {
                val function = output::class.memberFunctions.find { it.name == "getVersionNameOverride" }
                if (function != null) {
                    function.call(output) as String?
                } else {
                    null
                }
            } else {
                null
            }

            // If we can't find the version name from the output, fall back to the variant.
            return versionNameOverride ?: variant.versionName
        }

    @TaskAction
    fun upload() {
        val manifests = output.manifests()
        // Without an API key nothing is uploaded; the problem is only reported.
        val apiKey = manifests.findSpectoApiKey()
        if (apiKey == null) {
            reportClientDebug("Could not upload the application version to Specto because the API key could not be found in AndroidManifest.xml")
            return
        }

        // The build ID passed to the task must equal the one in the merged manifest, otherwise the
        // upload is skipped.
        if (minifiedBuildId != null) {
            val manifestMinifiedBuildId = manifests.findSpectoBuildId()
            if (manifestMinifiedBuildId == null) {
                reportClientDebug("Did not find the expected build ID in AndroidManifest.xml")
                return
            }

            if (minifiedBuildId != manifestMinifiedBuildId) {
                reportClientDebug(
                    "The build ID found in the manifest was invalid. Expected: $minifiedBuildId, found: $manifestMinifiedBuildId"
                )
                return
            }
        }

        // At most three attempts are made. A retry happens only when the response failed and
        // `canRetry` is exactly true, so a null `canRetry` ends the loop.
        val response: SpectoService.UploadVersionResponse = retryWithBackoff(
            3,
            {
                val service = SpectoService(endpoint, logger)
                service.uploadVersion(
                    apiKey,
                    variant.applicationId,
                    output.versionCode,
                    versionName,
                    mapping,
                    minifiedBuildId
                )
            },
            successCondition = { it.success || it.canRetry != true },
            onFailure = { logger.error("Uploading the application version to Specto failed, retrying…") }
        )
        // After the last attempt the response may still be a failure, which is passed to
        // `clientDebug`.
        if (response.success) {
            logger.quiet("Specto dashboard for this application version: ${response.dashboardUrl}")
        } else {
            clientDebug(response.errorMessage)
        }
    }

    // Reports a client-side problem through Resilient, throwing when the debug level asks for it.
    private fun reportClientDebug(message: Any) {
        val level = Resilient.Level.DEBUG_CLIENT
        // When the level throws, the error handler below is not invoked.
        if (level.shouldThrow()) {
            level.throwException(message.toString())
        }
        Resilient.onErrorHandle?.invoke(level, message)
    }

    /**
     * Runs `operation` up to `times` times and returns the first result that meets
     * `successCondition`. Otherwise it returns the last result without calling `onFailure` for it.
     * With `times = 3`: attempt 1 fails, waits 1500 ms; attempt 2 fails, waits 3000 ms; attempt 3
     * is returned whatever it holds.
     */
    private fun <T> retryWithBackoff(
        times: Int,
        operation: () -> T,
        successCondition: (T) -> Boolean,
        onFailure: (T) -> Unit
    ): T {
        // A `times` below 1 fails here with an `IllegalStateException`, so for valid input the
        // loop always returns.
        check(times >= 1)

        var waitTimeMs = FIRST_RETRY_WAIT_MS
        var result: T
        for (i in 1..times) {
            result = operation()
            if (successCondition(result)) {
                return result
            }
            if (i == times) {
                return result
            }

            onFailure(result)
            Thread.sleep(waitTimeMs)
            waitTimeMs *= 2
        }

        throw IllegalStateException("times <= 0")
    }

    companion object {
        /**
         * Wait before the second attempt; it doubles after each further failure.
         */
        private const val FIRST_RETRY_WAIT_MS = 1_500L
    }
}
