package dev.specto.android.gradle

import dev.specto.resilient.clientDebug

/**
 * Returns a key only when all declaring manifests agree. The set collapses duplicates, and
 * conflicting keys are logged and give null.
 */
internal fun List<AndroidManifest>.findSpectoApiKey(): String? {
    val apiKeys = mapNotNull { it.spectoApiKey() }.toSet()

    return if (apiKeys.size == 1) {
        apiKeys.first()
    } else if (apiKeys.size > 1) {
        clientDebug("Multiple Specto API keys were found: ${apiKeys.joinToString()}")
        null
    } else {
        null
    }
}

/**
 * Same rule as for API keys: one distinct ID or null.
 */
internal fun List<AndroidManifest>.findSpectoBuildId(): String? {
    val buildIds = mapNotNull { it.spectoBuildId() }.toSet()

    return if (buildIds.size == 1) {
        buildIds.first()
    } else if (buildIds.size > 1) {
        clientDebug("Multiple Specto build IDs were found: ${buildIds.joinToString()}")
        null
    } else {
        null
    }
}
