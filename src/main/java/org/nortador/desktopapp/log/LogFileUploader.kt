/*
 * Uploads local files to storage through presigned URLs. A presigned upload URL is first requested
 * for the target key, either from the REST service or, for diagnostics when no usable token
 * exists, from a configured unauthenticated URL. The file is then streamed to that URL with an
 * HTTP PUT. Each upload returns the key on success, and failures are logged and turned into null
 * instead of being thrown. The logged-in check reads the current access token's expiration and
 * asks the instant helper whether it is still usable.
 */
package org.nortador.desktopapp.log

import com.github.michaelbull.retry.policy.constantDelay
import com.github.michaelbull.retry.policy.limitAttempts
import com.github.michaelbull.retry.policy.plus
import com.github.michaelbull.retry.retry
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.content.OutgoingContent
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.util.cio.readChannel
import java.io.File
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import mu.KLogger
import mu.KotlinLogging
import org.nortador.common.crashreporter.CrashReporter
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.JWTToken
import org.nortador.desktopapp.http.InstantHelper
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase

class LogFileUploader(
  private val config: StageConfig,
  private val restService: NortadorRestServicesClient,
  private val httpClient: HttpClient,
  private val loginUseCase: ObserveLoginStateUseCase,
  private val instantHelper: InstantHelper,
  private val crashReporter: CrashReporter
) {
  private val logger: KLogger = KotlinLogging.logger {}

  /**
   * Request body for a presigned URL; the property name is the JSON key as sent.
   */
  @Serializable
  data class PresignedRequest(val file_key: String)

  @Serializable
  data class PresignedResponse(val upload_url: String)

  /**
   * The login check runs when the getter is invoked, so the same call may use either presigned
   * source. Returns the key or null.
   */
  suspend fun uploadDiagnostics(
    file: File,
    fileNameInS3: String
  ): String? = upload(file, fileNameInS3) {
    if (canUploadLogFile()) {
      getPresignedUriDiagnosticsWhenLoggedIn(it)
    } else {
      getPresignedUriDiagnosticsWhenNotLoggedIn(it)
    }
  }

  suspend fun uploadLogFile(
    file: File,
    fileNameInS3: String,
    pathSuffix: String
  ): String? {
    return runCatching {
      // Up to 10 attempts, one second apart. A failed require throws, which triggers another
      // attempt; after the last one the exception reaches runCatching and the result is null
      // without any upload.
      retry(
        limitAttempts(10) +
            constantDelay(1000L)
      ) { // wait until a usable access token is available
        require(canUploadLogFile())
      }
      upload(file, fileNameInS3) {
        getPresignedUriWhenLoggedIn(it, pathSuffix)
      }
    }.getOrNull()
  }

  private suspend fun upload(
    file: File,
    fileNameInS3: String,
    presignedUrlGetter: suspend (String) -> PresignedResponse
  ): String? {
    return runCatching {
      // The presigned URL is requested before the file is checked, so a missing file still costs
      // one request.
      val presignedResponse = presignedUrlGetter(fileNameInS3)

      if (!file.exists()) {
        val eMsg = "File to upload unexpectedly removed"
        logger.error("$eMsg: ${file.absolutePath}")
        crashReporter.captureException(Exception(eMsg))
        // A vanished file is reported to the crash reporter but still returns the key, so callers
        // see the same result as a successful upload.
        return@runCatching fileNameInS3
      }

      val uploadStatus = httpClient.prepareRequest {
        method = HttpMethod.Put
        url(presignedResponse.upload_url)
        // Long request and socket limits allow large files on slow links, while a connection must
        // open within 30 seconds.
        timeout {
          requestTimeoutMillis = 15.minutes.inWholeMilliseconds
          socketTimeoutMillis = 10.minutes.inWholeMilliseconds
          connectTimeoutMillis = 30.seconds.inWholeMilliseconds
        }
        // Streams the file from disk instead of loading it into memory. The declared length is the
        // file size read when the request is built.
        setBody(object : OutgoingContent.ReadChannelContent() {
          override val contentLength = file.length()
          override val contentType = ContentType.Application.OctetStream
          override fun readFrom() = file.readChannel()
        })
        method = HttpMethod.Put
      }.execute()
      // A non-2xx status throws here and ends in the onFailure log and a null result.
      if (!uploadStatus.status.isSuccess()) throw Exception("Error uploading file to url: ${presignedResponse.upload_url}")

      fileNameInS3
    }.onFailure { e ->
      logger.error(e) { "Error uploading to file in bucket $fileNameInS3 : ${e.message}" }
    }.getOrNull()
  }

  private suspend fun getPresignedUriDiagnosticsWhenLoggedIn(
    fileNameInS3: String
  ): PresignedResponse {
    return getPresignedUriWhenLoggedIn(fileNameInS3, "diagnostics")
  }

  private suspend fun getPresignedUriWhenLoggedIn(
    fileNameInS3: String,
    pathSuffix: String
  ): PresignedResponse {
    // For example, a pathSuffix of "diagnostics" gives "logging/diagnostics".
    val path = "logging/$pathSuffix"
    val data = createPresignedRequest(fileNameInS3)

    return restService.makePostRequestRelaxed(path, data)
  }

  private suspend fun getPresignedUriDiagnosticsWhenNotLoggedIn(
    fileNameInS3: String
  ): PresignedResponse {
    val data = createPresignedRequest(fileNameInS3)
    // Posts the JSON string to the configured URL with the plain HTTP client instead of the REST
    // service.
    val response = httpClient.prepareRequest {
      method = HttpMethod.Post
      url(config.environmentConfig.uploadDiagnosticsWhenUnauthorisedUrl)
      contentType(ContentType.Application.Json)
      setBody(data)
      method = HttpMethod.Post
    }.execute()

    // The body is read as text and then decoded, so malformed JSON throws to the caller's
    // runCatching.
    return Json.decodeFromString<PresignedResponse>(response.call.body())
  }

  private fun createPresignedRequest(fileNameInS3: String): String {
    return Json.encodeToString(
      PresignedRequest(
        file_key = fileNameInS3
      )
    )
  }

  private fun canUploadLogFile(): Boolean {
    @Suppress("SimpleRedundantLet")
    val accessToken = loginUseCase.accessToken.value?.let { JWTToken(it) }
    // False when there is no token, when the token has no expiration, or when the helper rejects
    // that expiration.
    val tokenIsOkToUse = accessToken?.expiration?.toLong()?.let { instantHelper.tokenIsUsable(it) } == true
    return tokenIsOkToUse
  }
}
