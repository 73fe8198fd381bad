/*
 * Holds the Specto plugin's build-script settings: an on switch, whether problems fail the build,
 * and one action that receives a VariantFilter whose enabled starts true.
 */
package dev.specto.android.gradle

import org.gradle.api.Action

open class SpectoPluginExtension {
    class VariantFilter(val name: String) {
        var enabled = true
    }

    var enabled = true

    /**
     * When on, reported problems fail the build instead of only being logged.
     */
    var failOnErrors = false

    internal var variantFilterAction: Action<VariantFilter>? = null

    /**
     * Only the last action is kept, because each call replaces the one before.
     */
    fun variantFilter(action: Action<VariantFilter>) {
        variantFilterAction = action
    }
}
