/*
 * Turns a captured screen image into events on a shared flow for the UI. The error and cancel
 * callbacks emit a notification event directly. processScreenCapture first emits SearchStart. It
 * then sends the file as base64 JSON, tagged with the current language, to "images/describe" and
 * maps the reply's type to a text or image success event. Any failure on that path ends in a
 * GeneralError instead.
 */
package org.nortador.desktopapp.search

import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.KSerializer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.SerialName
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import mu.KotlinLogging
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.utils.readAsBase64
import org.nortador.sharedui.viewmodels.usecases.ScreenCaptureEvent
import org.nortador.sharedui.viewmodels.usecases.ScreenCaptureUseCase

class ScreenCaptureUseCaseImpl(
  private val nortadorRestServicesClient: NortadorRestServicesClient,
  private val languageTag: () -> String,
  private val coroutineContext: CoroutineContext = Dispatchers.IO,
) : ScreenCaptureUseCase {
  private val logger = KotlinLogging.logger {}

  /**
   * There is no replay or buffer, so emit suspends until every current collector has taken the
   * event, and an event emitted while nobody collects is lost.
   */
  private val _screenCaptureEvent = MutableSharedFlow<ScreenCaptureEvent>()
  override val screenCaptureEvent: Flow<ScreenCaptureEvent> = _screenCaptureEvent.asSharedFlow()
  override suspend fun processScreenCaptureError(throwable: Throwable) {
    _screenCaptureEvent.emit(
      ScreenCaptureEvent.PermissionsError(
        ScreenCaptureEvent.nextNotificationId(),
        Strings.SCREEN_CAPTURE_MESSAGE
      )
    )
  }

  override suspend fun processScreenCaptureStartError(throwable: Throwable) {
    _screenCaptureEvent.emit(
      ScreenCaptureEvent.GeneralError(
        ScreenCaptureEvent.nextNotificationId(),
        Strings.SCREEN_CAPTURE_START_MESSAGE
      )
    )
  }

  override suspend fun processScreenCaptureCancel() {
    _screenCaptureEvent.emit(ScreenCaptureEvent.SearchCancel)
  }

  override suspend fun processScreenCapture(file: File) {
    // An exception from reading, encoding, the request or an emit is caught here and becomes a
    // single GeneralError event.
    runCatching {
      _screenCaptureEvent.emit(ScreenCaptureEvent.SearchStart)

      // The file read and the network call run on the injected context, which is IO by default.
      // languageTag is called on each capture, so a language change applies to the next request.
      val response = withContext(coroutineContext) {
        val requestJson = file.readAsBase64().let { imageBase64 ->
          Json.encodeToString<Request>(
            Request(
              imageBase64 = imageBase64,
              languageCode = languageTag()
            )
          )
        }
        nortadorRestServicesClient.makePostRequestRelaxed<Response>("images/describe", requestJson)
      }
      logger.debug { "Screen capture extract image information result: $response" }
      // Unknown is shown the same way as Text. An explicit null type emits nothing, so SearchStart
      // is then followed by no result event.
      when (response.type) {
        Type.Text,
        Type.Unknown, -> _screenCaptureEvent.emit(
          ScreenCaptureEvent.SuccessText(
            ScreenCaptureEvent.nextNotificationId(),
            response.text,
            response.transcription,
            response.textSearchUrl,
          )
        )

        Type.Image -> _screenCaptureEvent.emit(
          ScreenCaptureEvent.SuccessImage(
            ScreenCaptureEvent.nextNotificationId(),
            response.text,
            response.imageUrl,
          )
        )

        null -> Unit
      }
    }.onFailure { ex ->
      logger.debug { "Screen capture extract image information error: $ex" }
      _screenCaptureEvent.emit(
        ScreenCaptureEvent.GeneralError(
          ScreenCaptureEvent.nextNotificationId(),
          Strings.SCREEN_CAPTURE_PROCESS_MESSAGE
        )
      )
    }
  }

  /**
   * Encoded with the snake_case keys image_base64 and language_code.
   */
  @Serializable
  private data class Request(
    @SerialName("image_base64") val imageBase64: String,
    @SerialName("language_code") val languageCode: String,
  )

  @Serializable
  enum class Type {
    @SerialName("image") Image,
    @SerialName("text") Text,
    @SerialName("unknown") Unknown,
  }

  /**
   * Writes the lowercased enum name, so Image is written as "image".
   */
  object TypeSerializer : KSerializer<Type> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("spotlight.type", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: Type) {
      val data = value.name.lowercase()
      encoder.encodeString(data)
    }

    // Case-insensitive match on the enum name; anything unrecognised becomes Unknown.
    override fun deserialize(decoder: Decoder): Type {
      // For example, "TEXT" decodes to Text and "video" decodes to Unknown rather than throwing.
      val data = decoder.decodeString()
      return Type.entries.firstOrNull {
        it.name.lowercase() == data.lowercase()
      } ?: Type.Unknown
    }
  }

  /**
   * Keys are the property names as written, such as imageUrl, unlike Request's snake_case keys. A
   * missing type key defaults to Unknown.
   */
  @Serializable
  private data class Response(
    val text: String,
    @Serializable(TypeSerializer::class) val type: Type? = Type.Unknown,
    val transcription: String?,
    val imageUrl: String? = null,
    val textSearchUrl: String? = null,
  )
}
