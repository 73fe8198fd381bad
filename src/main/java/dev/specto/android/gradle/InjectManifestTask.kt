/*
 * Writes one Specto meta-data entry into every AndroidManifest.xml that an output's manifest task
 * produced, as a Gradle task action. The three subclasses only fix the entry name and pass their
 * argument as its value, writing an environment as its id.
 */
package dev.specto.android.gradle

import com.android.build.gradle.api.BaseVariantOutput
import dev.specto.android.gradle.ext.manifests
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

/**
 * Writes one `<meta-data>` entry into every merged manifest of the output.
 */
internal abstract class InjectManifestTask(
    private val metaDataName: String,
    private val value: String,
    private val output: BaseVariantOutput
) : DefaultTask() {
    @TaskAction
    fun inject() {
        // With no manifest among the outputs, nothing is written and the task still succeeds.
        for (manifest in output.manifests()) {
            manifest.putMetaData(metaDataName, value)
        }
    }
}

internal open class InjectSpectoApiKeyTask @Inject constructor(
    apiKey: String,
    output: BaseVariantOutput
) : InjectManifestTask(AndroidManifest.API_KEY, apiKey, output)

internal open class InjectSpectoBuildIdTask @Inject constructor(
    buildId: String,
    output: BaseVariantOutput
) : InjectManifestTask(AndroidManifest.BUILD_ID, buildId, output)

internal open class InjectSpectoEnvironmentTask @Inject constructor(
    environment: InternalSpectoPluginExtension.Environment,
    output: BaseVariantOutput
) : InjectManifestTask(AndroidManifest.ENVIRONMENT, environment.id, output)
