package dev.specto.android.gradle.ext

import com.android.build.gradle.api.BaseVariantOutput
import dev.specto.android.gradle.AndroidManifest

/**
 * The output's name with its first letter upper-cased, as in task names: `release` → `Release`.
 */
val BaseVariantOutput.capitalizedName: String
    get() = name.capitalize()

/**
 * Every AndroidManifest.xml among the outputs of the output's manifest processing task.
 */
internal fun BaseVariantOutput.manifests(): List<AndroidManifest> =
    processManifestProvider.get().outputs.files.asFileTree
        .filter { it.name == "AndroidManifest.xml" }
        .map { AndroidManifest(it) }
