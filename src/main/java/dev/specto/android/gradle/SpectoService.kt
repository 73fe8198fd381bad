/*
 * Posts an app version to a Specto endpoint and turns every outcome into an UploadVersionResponse
 * rather than an exception. The query names the version, the bearer header carries the API key and
 * the body carries the mapping. The JSON reply's error and dashboardUrl are read through Answer.
 * The HTTP status decides success and whether a retry may help, and any IOException counts as
 * retryable.
 */
package dev.specto.android.gradle

import com.google.gson.Gson
import com.google.gson.JsonParseException
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.gradle.api.logging.Logger

/**
 * Client of the Specto server's version upload.
 */
internal class SpectoService(private val endpoint: String, private val logger: Logger) {
    class UploadVersionResponse(
        val success: Boolean,
        val canRetry: Boolean?,
        val dashboardUrl: String?,
        val errorMessage: String
    )

    private class Answer(val dashboardUrl: String?, val error: String?)

    /**
     * Sends the version's identity as query parameters and the mapping, if any, as the body. A 4xx
     * answer can't be retried; a 5xx answer or no connection can.
     */
    fun uploadVersion(
        apiKey: String,
        applicationId: String,
        versionCode: Int,
        versionName: String,
        mapping: File?,
        buildId: String?
    ): UploadVersionResponse {
        /**
         * A null buildId is dropped and only values are URL-encoded, giving for example
         * applicationId=dev.specto.example&versionCode=3&versionName=1.2.0.
         */
        val query = listOf(
            "applicationId" to applicationId,
            "versionCode" to versionCode.toString(),
            "versionName" to versionName,
            "buildId" to buildId
        ).filter { it.second != null }
            .joinToString("&") { "${it.first}=${URLEncoder.encode(it.second, "UTF-8")}" }
        val url = URL("$endpoint/v1/android/versions?$query")
        logger.debug("Uploading the application version to $url with mapping $mapping")

        return try {
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Authorization", "Bearer $apiKey")
            // The request body is opened even with no mapping, so the POST then goes out empty.
            connection.outputStream.use { body -> mapping?.inputStream()?.use { it.copyTo(body) } }

            val status = connection.responseCode
            // Statuses from 400 up read the error stream, which may be null. A null or unparsable
            // body leaves answer null, and the message then falls back to "The Specto server
            // answered HTTP 503" for a 503.
            val body = (if (status < 400) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }
            val answer = try {
                Gson().fromJson(body, Answer::class.java)
            } catch (e: JsonParseException) {
                null
            }
            val error = answer?.error ?: "The Specto server answered HTTP $status"
            // Anything outside 2xx and 4xx, 3xx included, is reported as retryable.
            when (status) {
                in 200..299 -> UploadVersionResponse(true, null, answer?.dashboardUrl, "")
                in 400..499 -> UploadVersionResponse(false, false, null, error)
                else -> UploadVersionResponse(false, true, null, error)
            }
        } catch (e: IOException) {
            UploadVersionResponse(false, true, null, "Could not reach the Specto server at $endpoint: $e")
        }
    }
}
