// The start: Gradle can't run here, so this does Gradle's part of `gradle TASK -Pname=value` for
// example/app, with the Android Gradle Plugin and this plugin as its build.gradle applies them.
package dev.specto.android.gradle.example

import com.android.build.gradle.AppExtension
import com.android.build.gradle.tasks.ProcessMultiApkApplicationManifest
import dev.specto.android.gradle.InternalSpectoPluginExtension
import java.io.File
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import kotlin.system.exitProcess

/**
 * Arguments starting with -P become project properties, split at the first "=" only, so -Pa=b=c
 * sets a to b=c. All other arguments are task names. Any exception from evaluation or a task is
 * printed and ends the process with code 1.
 */
fun main(args: Array<String>) {
    val (properties, taskNames) = args.partition { it.startsWith("-P") }
    val failure = runCatching {
        val project = evaluate(
            File("example/app"),
            properties.map { it.removePrefix("-P").split("=", limit = 2) }.associate { it[0] to it[1] }
        ) { exampleBuildScript() }
        // Tasks run in command-line order on one evaluated project. The first that throws leaves
        // runCatching, so the later ones never run.
        taskNames.forEach { runTask(project, it) }
    }.exceptionOrNull()
    failure?.printStackTrace()
    println(if (failure == null) "BUILD SUCCESSFUL" else "BUILD FAILED")
    // Gradle's services leave a thread running, so the process ends here.
    exitProcess(if (failure == null) 0 else 1)
}

/**
 * What example/app's build.gradle would say.
 */
fun Project.exampleBuildScript(apiKey: String? = System.getenv("SPECTO_API_KEY")) {
    (extensions.getByName("android") as AppExtension).apply {
        // The tests check these values: the upload query must carry dev.specto.example, 3 and
        // 1.2.0, and minifying makes runTask write a release mapping.
        compileSdkVersion(30)
        buildToolsVersion("29.0.3")
        defaultConfig.applicationId = "dev.specto.example"
        defaultConfig.versionCode = 3
        defaultConfig.versionName = "1.2.0"
        buildTypes.getByName("release").isMinifyEnabled = true
    }
    (extensions.getByName(InternalSpectoPluginExtension.NAME) as InternalSpectoPluginExtension).onVariants(Action {
        it.apiKey = apiKey
        // Only debug gets DEVELOPMENT, and a null apiKey leaves the key unset for every variant.
        if (it.name == "debug") it.environment = InternalSpectoPluginExtension.Environment.DEVELOPMENT
    })
}

/**
 * A project of [projectDir] with the given project properties, the Android application plugin
 * (unless [android] is false) and this plugin applied, configured by [buildScript], then evaluated.
 */
fun evaluate(
    projectDir: File,
    properties: Map<String, String>,
    android: Boolean = true,
    buildScript: Project.() -> Unit
): Project {
    val project = ProjectBuilder.builder().withProjectDir(projectDir).build()
    // AGP would otherwise try to download SDK parts.
    project.extensions.extraProperties.set("android.builder.sdkDownload", "false")
    properties.forEach { (name, value) -> project.extensions.extraProperties.set(name, value) }
    // Properties are set before either plugin applies. The build script runs after both because it
    // looks their extensions up by name, and getByName throws on a missing one.
    if (android) project.pluginManager.apply("com.android.application")
    project.pluginManager.apply("dev.specto.android")
    project.buildScript()
    (project as ProjectInternal).evaluate()
    return project
}

/**
 * Writes what AGP's SDK-bound tasks would for the variants the task builds (merged manifests, the R8
 * mapping), runs what finalizes the manifest tasks, then the task and what finalizes it.
 */
fun runTask(project: Project, taskName: String) {
    val variants = (project.extensions.getByName("android") as AppExtension).applicationVariants
    // A variant is chosen when the task name ends with its capitalized name, so assembleRelease
    // picks release. A name matching no variant only runs the task.
    for (variant in variants.filter { taskName.endsWith(it.name.capitalize()) }) {
        if (variant.buildType.isMinifyEnabled) {
            // No R8 runs, so a short mapping is written where the mapping provider points, with
            // its directory created first.
            variant.mappingFileProvider.get().singleFile.apply { parentFile.mkdirs() }
                .writeText("# compiler: R8\n${variant.applicationId}.App -> a:\n")
        }
        for (output in variant.outputs) {
            val manifestTask = output.processManifestProvider.get() as ProcessMultiApkApplicationManifest
            // The source manifest becomes the merged one and is overwritten on each run, so
            // meta-data injected earlier is dropped. Only the manifest task's finalizers run, not
            // its own actions.
            project.file("src/main/AndroidManifest.xml").copyTo(
                manifestTask.multiApkManifestOutputDirectory.file("AndroidManifest.xml").get().asFile,
                overwrite = true
            )
            runFinalizers(manifestTask)
        }
    }
    execute(project.tasks.getByName(taskName))
}

/**
 * Runs the actions in order, then the finalizers depth first, with no dependsOn tasks and no
 * up-to-date check. A task reached twice runs twice.
 */
fun execute(task: Task) {
    println("> Task ${task.path}")
    task.actions.forEach { it.execute(task) }
    runFinalizers(task)
}

private fun runFinalizers(task: Task) = task.finalizedBy.getDependencies(task).forEach(::execute)
