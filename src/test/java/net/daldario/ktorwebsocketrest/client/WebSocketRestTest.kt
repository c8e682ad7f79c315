/*
 * Runs webSocketRPC against an in-process test server that plays the remote side. serve records
 * the client's first message in init and collects later ones. Each test pushes messages and
 * compares the replies, which are expected to keep the request's uuid and type.
 */
package net.daldario.ktorwebsocketrest.client

import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.KotlinxWebsocketSerializationConverter
import io.ktor.server.routing.routing
import io.ktor.server.testing.testApplication
import io.ktor.server.websocket.receiveDeserialized
import io.ktor.server.websocket.sendSerialized
import io.ktor.server.websocket.webSocket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.daldario.ktorwebsocketrest.shared.WebsocketMessage

class WebSocketRestTest {
    /**
     * Written by the server route during serve, so it only holds a value after serve has returned.
     */
    private lateinit var init: WebsocketMessage

    /** Plays the server: answers init, pushes [pushed], and returns the first [replies] replies, then closes. */
    private fun serve(store: WebsocketHandlerStore, pushed: List<WebsocketMessage>, replies: Int): List<WebsocketMessage> {
        val received = mutableListOf<WebsocketMessage>()
        testApplication {
            install(io.ktor.server.websocket.WebSockets) { contentConverter = KotlinxWebsocketSerializationConverter(Json) }
            routing {
                webSocket("/ws") {
                    init = receiveDeserialized()
                    // Echoes the first message back as a RESPONSE with its uuid, type and status
                    // unchanged; pushes begin only after this.
                    sendSerialized(init.copy(direction = "RESPONSE"))
                    pushed.forEach { sendSerialized(it) }
                    // Reads exactly replies messages and then the route ends, so the count must
                    // match the replies the client actually sends.
                    repeat(replies) { received += receiveDeserialized<WebsocketMessage>() }
                }
            }
            // Uses the same Json converter as the server; the token "secret" is what the first
            // test expects under authToken in init.
            createClient { install(WebSockets) { contentConverter = KotlinxWebsocketSerializationConverter(Json) } }
                .webSocketRPC(path = "/ws", store = store, token = "secret", json = Json)
        }
        return received
    }

    @Test
    fun answersPushedRequestAfterInit() {
        val store = WebsocketHandlerStore()
        store.handlers["greet"] = {
            call.responseCode = HttpStatusCode.Created
            call.responsePayload = buildJsonObject { put("greeting", message.payload["name"]!!) }
        }
        val name = buildJsonObject { put("name", "Ada") }
        val replies = serve(store, listOf(WebsocketMessage("REQUEST", "u1", "greet", name, 200)), 1)
        assertEquals("init" to JsonPrimitive("secret"), init.type to init.payload["authToken"])
        // Status 201 comes from HttpStatusCode.Created, and the greeting copies the name primitive
        // "Ada".
        assertEquals(listOf(WebsocketMessage("RESPONSE", "u1", "greet", buildJsonObject { put("greeting", "Ada") }, 201)), replies)
    }

    @Test
    fun defaultsErrorsAndIgnoredMessages() {
        val store = WebsocketHandlerStore()
        store.handlers["silent"] = { }
        store.handlers["boom"] = { throw IllegalStateException("bad") }
        val empty = JsonObject(emptyMap())
        // Of the five pushes only u1, u2 and u5 are expected back: u3 has no handler and u4 is a
        // RESPONSE, which is why serve reads 3.
        val pushed = listOf(
            WebsocketMessage("REQUEST", "u1", "silent", empty, 200),
            WebsocketMessage("REQUEST", "u2", "boom", empty, 200),
            WebsocketMessage("REQUEST", "u3", "unknown", empty, 200),
            WebsocketMessage("RESPONSE", "u4", "silent", empty, 200),
            WebsocketMessage("REQUEST", "u5", "silent", empty, 200),
        )
        // silent sets nothing and is expected back as 404 with an empty payload; boom's exception
        // message "bad" is expected back as {"message":"bad"} with status 500.
        assertEquals(
            listOf(
                WebsocketMessage("RESPONSE", "u1", "silent", empty, 404),
                WebsocketMessage("RESPONSE", "u2", "boom", buildJsonObject { put("message", "bad") }, 500),
                WebsocketMessage("RESPONSE", "u5", "silent", empty, 404),
            ),
            serve(store, pushed, 3),
        )
    }
}
