/*
 * Holds internal project settings: a debug flag, an endpoint override, and an action that the
 * plugin runs on a new `VariantConfiguration` for each variant.
 */
package dev.specto.android.gradle

import org.gradle.api.Action

open class InternalSpectoPluginExtension {
    companion object {
        const val NAME = "internalSpecto"
    }

    enum class Environment(val id: String) {
        PRODUCTION("production"),
        DEVELOPMENT("development")
    }

    class VariantConfiguration(val name: String) {
        var apiKey: String? = null
        var environment: Environment = Environment.PRODUCTION
    }

    var debug = false

    var endpointOverride: String? = null

    internal var variantConfigurationAction: Action<VariantConfiguration>? = null

    /**
     * Each call replaces the stored action, so only the last one registered runs.
     */
    fun onVariants(action: Action<VariantConfiguration>) {
        variantConfigurationAction = action
    }
}
