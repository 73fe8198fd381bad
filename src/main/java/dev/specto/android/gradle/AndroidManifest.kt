/*
 * Reads and edits `<meta-data>` entries in an Android manifest XML file, and picks one value
 * across several manifests. Each read or write parses the file again with a namespace-aware DOM
 * parser. It then takes the first `<application>` element and scans that element's direct children
 * for a matching `<meta-data>`. A write serializes the whole DOM back over the same file, so later
 * reads see the change.
 */
package dev.specto.android.gradle

import dev.specto.resilient.clientDebug
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document
import org.w3c.dom.Element

/**
 * One manifest file, read and written through its `<meta-data>` entries under `<application>`.
 */
internal class AndroidManifest(private val file: File) {
    companion object {
        /**
         * Entry names used as `android:name` values; the first two are read back by the getters
         * below.
         */
        const val API_KEY = "dev.specto.android.API_KEY"
        const val BUILD_ID = "dev.specto.android.BUILD_ID"
        const val ENVIRONMENT = "dev.specto.android.ENVIRONMENT"

        private const val ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android"
    }

    fun spectoApiKey(): String? = metaDataValue(API_KEY)

    fun spectoBuildId(): String? = metaDataValue(BUILD_ID)

    /**
     * Adds the entry, or replaces its value when the manifest already has one of that name.
     */
    fun putMetaData(name: String, value: String) {
        val document = parse()
        // Requires an `<application>` element; without one, `!!` throws a NullPointerException and
        // the file is left untouched.
        val application = application(document)!!
        // An existing entry is reused and only its value replaced; a missing one is appended as
        // the last child of `<application>`.
        val entry = metaData(application, name) ?: document.createElement("meta-data").also {
            it.setAttributeNS(ANDROID_NAMESPACE, "android:name", name)
            application.appendChild(it)
        }
        entry.setAttributeNS(ANDROID_NAMESPACE, "android:value", value)
        // Overwrites the original file with the whole modified document.
        TransformerFactory.newInstance().newTransformer()
            .transform(DOMSource(document), StreamResult(file))
    }

    /**
     * Null when there is no `<application>` or no matching entry; under standard DOM behaviour, an
     * entry without the value attribute yields an empty string.
     */
    private fun metaDataValue(name: String): String? =
        application(parse())?.let { metaData(it, name) }?.getAttributeNS(ANDROID_NAMESPACE, "value")

    private fun parse(): Document =
        DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
            .newDocumentBuilder().parse(file)

    /**
     * Searches all descendants in document order and keeps the first; `item(0)` is null when there
     * are none, and the nullable cast passes that through.
     */
    private fun application(document: Document): Element? =
        document.documentElement.getElementsByTagName("application").item(0) as Element?

    private fun metaData(application: Element, name: String): Element? {
        // Only direct children are checked; text and comment nodes are dropped, and the first name
        // match wins.
        val children = application.childNodes
        return (0 until children.length).map { children.item(it) }
            .filterIsInstance<Element>()
            .find { it.tagName == "meta-data" && it.getAttributeNS(ANDROID_NAMESPACE, "name") == name }
    }
}

internal fun List<AndroidManifest>.findSpectoApiKey(): String? {
    // Nulls are dropped and the set merges duplicates, so two manifests holding "abc" give "abc",
    // while "abc" and "xyz" are logged and give null.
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

internal fun List<AndroidManifest>.findSpectoBuildId(): String? {
    // Same rule as the API key: exactly one distinct build ID is returned; several, or none, give
    // null.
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
