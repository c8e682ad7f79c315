/*
 * Opens a client WebSocket session that serves RPC calls from the peer. It first sends an init
 * request carrying the auth token, then loops reading text frames and decoding each as a
 * WebsocketMessage. REQUEST messages go to the handler registered under their type in the store,
 * each run against a fresh HandlerScope. The response code and payload the handler leaves on
 * scope.call are sent back as a RESPONSE with the same uuid and type, so the peer can match
 * replies to requests. The loop ends only when an exception escapes it.
 */
package net.daldario.ktorwebsocketrest.client

import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.sendSerialized
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.util.UUID
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.daldario.ktorwebsocketrest.shared.WebsocketMessage

suspend fun HttpClient.webSocketRPC(
    host: String? = null,
    port: Int? = null,
    path: String? = null,
    store: WebsocketHandlerStore,
    token: String,
    json: Json,
) {
    webSocket(
        method = HttpMethod.Get, // Specify the HTTP method
        host = host,
        port = port,
        path = path
    ) {
        try {
            // The uuid is fresh for this init request; the reply read below is not checked against
            // it.
            val uuid = UUID.randomUUID().toString()

            sendSerialized(
                WebsocketMessage(
                    direction = "REQUEST",
                    uuid = uuid,
                    type = "init",
                    payload = buildJsonObject {
                        put(
                            "authToken", token
                        )
                    },
                    status = HttpStatusCode.OK.value,
                ),
            )

            // The first frame is taken as the reply to init. It is printed and discarded, so it
            // never reaches the dispatch loop; a non-text frame becomes null here.
            val initFrame = incoming.receive() as? Frame.Text
            println("Init: ${initFrame?.readText() ?: "null"}")

            while (true) {
                // receive throws once the incoming channel closes, and the outer catch then ends
                // the function. Non-text frames become null and are skipped by the let below.
                val nextFrame = incoming.receive() as? Frame.Text

                nextFrame?.let { frame ->
                    // Process the received text message
                    val text = frame.readText()
                    // A frame that fails to decode throws outside the per-handler try, so it ends
                    // the whole session instead of producing an error response.
                    val message = json.decodeFromString<WebsocketMessage>(text)
                    println("Receive! $text")

                    // Only REQUEST messages are acted on; RESPONSE and any other direction are
                    // dropped silently.
                    when (message.direction) {
                        "REQUEST" -> {
                            // When no handler is registered for the type, nothing is sent back at
                            // all.
                            store.handlers[message.type]?.let { handler ->
                                try {
                                    val scope = WebsocketHandlerStore.HandlerScope(message, json)
                                    handler.invoke(scope)
                                    val responseCode = scope.call.responseCode
                                    println("Send: $responseCode")
                                    when (responseCode) {
                                        // A handler that never sets a response code is answered
                                        // with 404 and an empty object payload.
                                        null -> {
                                            sendSerialized(
                                                WebsocketMessage(
                                                    direction = "RESPONSE",
                                                    uuid = message.uuid,
                                                    type = message.type,
                                                    payload = buildJsonObject { },
                                                    status = HttpStatusCode.NotFound.value
                                                )
                                            )
                                        }

                                        else -> {
                                            println("Send: ${Json.encodeToString(scope.call.responsePayload)}")
                                            // A set code with no payload still sends a payload.
                                            // For example, code 201 with a null payload yields
                                            // status 201 and an empty JSON object.
                                            sendSerialized(
                                                WebsocketMessage(
                                                    direction = "RESPONSE",
                                                    uuid = message.uuid,
                                                    type = message.type,
                                                    payload = scope.call.responsePayload
                                                        ?: buildJsonObject { },
                                                    status = responseCode.value
                                                )
                                            )
                                        }
                                    }
                                } catch (e: Exception) {
                                    // A handler exception becomes a 500 reply whose payload holds
                                    // the exception message, which may be null. The loop then
                                    // continues with the next frame.
                                    sendSerialized(
                                        WebsocketMessage(
                                            direction = "RESPONSE",
                                            uuid = message.uuid,
                                            type = message.type,
                                            payload = buildJsonObject {
                                                put(
                                                    "message",
                                                    e.message
                                                )
                                            },
                                            status = HttpStatusCode.InternalServerError.value
                                        )
                                    )
                                }

                            }

                        }

                        else -> {}
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure outside a handler, including a closed channel, is only printed, and the
            // function then returns normally.
            println("Exception: $e")
        }
    }
}
