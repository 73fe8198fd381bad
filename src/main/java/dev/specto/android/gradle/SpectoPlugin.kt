/*
 * Gradle plugin that registers two extensions at apply time and reads them only in
 * `afterEvaluate`, once the build script has set them. It then sets the global error-handling
 * level and requires the Android application extension. For each enabled application variant it
 * builds a configuration and registers per-output tasks. Inject tasks run right after that
 * output's manifest processing. The upload task is finalized after the variant's assemble task
 * and, when it exists, the matching bundle task.
 */
package dev.specto.android.gradle

import com.android.build.gradle.AppExtension
import com.android.build.gradle.api.ApplicationVariant
import com.android.build.gradle.api.BaseVariantOutput
import com.android.build.gradle.internal.tasks.factory.dependsOn
import dev.specto.android.gradle.ext.capitalizedName
import dev.specto.resilient.Resilient
import org.gradle.api.Action
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.TaskProvider
import java.util.UUID

class SpectoPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        val extension = project.extensions.create("specto", SpectoPluginExtension::class.java)
        val internalExtension =
            project.extensions.create(
                InternalSpectoPluginExtension.NAME,
                InternalSpectoPluginExtension::class.java
            )

        project.afterEvaluate(object : Action<Project> {
            override fun execute(evaluatedProject: Project) {
                // When disabled, nothing is configured: no error handling and no tasks.
                if (!extension.enabled) return

                // Runs before any check that can report an error, so the throw level and logging
                // handler are already in place.
                initErrorHandling(
                    evaluatedProject,
                    internalExtension.debug,
                    extension.failOnErrors
                )

                val androidExtension = evaluatedProject.extensions.findByType(AppExtension::class.java)
                if (androidExtension == null) {
                    // Report the missing Android application plugin and stop configuring
                    val level = Resilient.Level.DEBUG_CLIENT
                    val message =
                        "The Specto plugin can only be applied to projects that apply the \"com.android.application\" plugin"
                    // `shouldThrow` decides whether this level throws; otherwise the message goes
                    // to the handler installed above, and no variant is configured.
                    if (level.shouldThrow()) {
                        level.throwException(message)
                    }
                    Resilient.onErrorHandle?.invoke(level, message)
                    return
                }

                // A project property such as one given with `-P` replaces any override set in the
                // script; the cast fails if the value is not a String.
                if (evaluatedProject.hasProperty(ENDPOINT_OVERRIDE_PROPERTY)) {
                    internalExtension.endpointOverride =
                        evaluatedProject.findProperty(ENDPOINT_OVERRIDE_PROPERTY) as String
                }

                // Gradle's `all` runs the block for existing variants and for any added later.
                androidExtension.applicationVariants.all { variant ->
                    if (isEnabled(variant, extension.variantFilterAction)) {
                        applyToVariant(evaluatedProject, variant, internalExtension)
                    }
                }
            }
        })
    }

    private fun initErrorHandling(project: Project, debugAll: Boolean, failOnErrors: Boolean) {
        // The first matching branch wins: failOnErrors=false gives DEBUG_NONE even with
        // debug=true; debug=true with failOnErrors=true gives DEBUG_ALL; otherwise DEBUG_CLIENT.
        Resilient.minimumLevelToThrow = when {
            !failOnErrors -> Resilient.Level.DEBUG_NONE
            debugAll -> Resilient.Level.DEBUG_ALL
            else -> Resilient.Level.DEBUG_CLIENT
        }

        // Replaces any previous global handler; every reported message is logged at error level,
        // whatever its level.
        Resilient.onErrorHandle = { _, message ->
            project.logger.error(message.toString())
        }
    }

    private fun isEnabled(
        variant: ApplicationVariant,
        variantFilterAction: Action<SpectoPluginExtension.VariantFilter>?
    ) = if (variantFilterAction != null) {
        // Each variant gets a new filter that the user's action may change; without an action,
        // every variant is enabled.
        SpectoPluginExtension.VariantFilter(variant.name).apply {
            variantFilterAction.execute(this)
        }.enabled
    } else {
        true
    }

    private fun configuration(
        variant: ApplicationVariant,
        variantConfigurationAction:
        Action<InternalSpectoPluginExtension.VariantConfiguration>?
    ) = InternalSpectoPluginExtension.VariantConfiguration(variant.name).apply {
        variantConfigurationAction?.execute(this)
    }

    private fun applyToVariant(
        project: Project,
        variant: ApplicationVariant,
        internalExtension: InternalSpectoPluginExtension
    ) {
        project.logger.debug("Applying Specto plugin to variant ${variant.name}")

        val configuration =
            configuration(variant, internalExtension.variantConfigurationAction)

        val apiKey = configuration.apiKey
        val environment = configuration.environment
        // An override applies to both environments; without one, the environment chooses the
        // endpoint.
        val endpoint = internalExtension.endpointOverride ?: when (environment) {
            InternalSpectoPluginExtension.Environment.PRODUCTION -> PRODUCTION_ENDPOINT
            InternalSpectoPluginExtension.Environment.DEVELOPMENT -> DEVELOPMENT_ENDPOINT
        }

        val outputs = variant.outputs

        project.logger.debug("Variant ${variant.name} has ${outputs.size} outputs: ${outputs.joinToString(transform = BaseVariantOutput::getName)}")

        // Tasks are registered per output and named after it, so a variant with several outputs
        // gets one set for each.
        for (output in outputs) {
            if (apiKey != null) {
                setupInjectApiKeyTask(project, output, apiKey)
            }

            // PRODUCTION is the default, so it is never injected.
            if (environment != InternalSpectoPluginExtension.Environment.PRODUCTION) {
                setupInjectEnvironmentTask(project, output, environment)
            }

            var buildId: String? = null
            // Only minified build types get a build ID. Each output gets its own random UUID, and
            // the same UUID is passed to that output's inject and upload tasks.
            if (variant.buildType.isMinifyEnabled) {
                buildId = UUID.randomUUID().toString()
                setupInjectBuildIdTask(project, output, buildId)
            }

            setupUploadTask(project, endpoint, variant, output, buildId)
        }
    }

    private fun setupInjectApiKeyTask(project: Project, output: BaseVariantOutput, apiKey: String) {
        val injectTask = project.tasks.register(
            "injectSpectoApiKey${output.capitalizedName}",
            InjectSpectoApiKeyTask::class.java,
            apiKey,
            output
        )

        setUpDependencies(injectTask, output)
    }

    private fun setupInjectBuildIdTask(
        project: Project,
        output: BaseVariantOutput,
        buildId: String
    ) {
        val injectTask = project.tasks.register(
            "injectSpectoBuildId${output.capitalizedName}",
            InjectSpectoBuildIdTask::class.java,
            buildId,
            output
        )

        setUpDependencies(injectTask, output)
    }

    private fun setupInjectEnvironmentTask(
        project: Project,
        output: BaseVariantOutput,
        environment: InternalSpectoPluginExtension.Environment
    ) {
        val injectTask = project.tasks.register(
            "injectSpectoEnvironment${output.capitalizedName}",
            InjectSpectoEnvironmentTask::class.java,
            environment,
            output
        )

        setUpDependencies(injectTask, output)
    }

    private fun <T : InjectManifestTask> setUpDependencies(
        injectTask: TaskProvider<T>,
        output: BaseVariantOutput
    ) {
        val manifestProcessorTaskProvider = output.processManifestProvider

        // `get()` creates the manifest task now; `finalizedBy` runs the inject task after it, and
        // `dependsOn` keeps that order when the inject task is requested directly.
        manifestProcessorTaskProvider.get().apply {
            finalizedBy(injectTask)
        }

        injectTask.dependsOn(manifestProcessorTaskProvider)
    }

    private fun setupUploadTask(
        project: Project,
        endpoint: String,
        variant: ApplicationVariant,
        output: BaseVariantOutput,
        buildId: String?
    ) {
        // With no build ID, the upload task receives an empty string.
        val uploadTask = project.tasks.register(
            "uploadVersionToSpecto${output.capitalizedName}",
            UploadVersionToSpectoTask::class.java,
            endpoint,
            variant,
            output,
            buildId ?: ""
        )

        variant.assembleProvider.get().finalizedBy(uploadTask)

        // If no bundle task exists yet, only assemble triggers the upload.
        project.tasks.findByName("bundle${output.capitalizedName}")?.finalizedBy(uploadTask)
    }

    companion object {
        private const val PRODUCTION_ENDPOINT = "https://users.vendor.example"
        private const val DEVELOPMENT_ENDPOINT = "https://users.dev.vendor.example"

        private const val ENDPOINT_OVERRIDE_PROPERTY = "specto.endpointOverride"
    }
}
