package net.daldario.ktorwebsocketrest.client

import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import net.daldario.ktorwebsocketrest.shared.WebsocketMessage

/** Handlers by message type; each runs with a [HandlerScope] and sets its reply on [HandlerScope.call]. */
class WebsocketHandlerStore {
    val handlers = mutableMapOf<String, suspend HandlerScope.() -> Unit>()

    class HandlerScope(val message: WebsocketMessage, val json: Json) {
        val call = Call()

        class Call {
            var responseCode: HttpStatusCode? = null
            var responsePayload: JsonObject? = null
        }
    }
}
