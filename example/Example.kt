// Example caller: answers `greet` requests with a greeting. Arguments: host, port and token.
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.KotlinxWebsocketSerializationConverter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import net.daldario.ktorwebsocketrest.client.WebsocketHandlerStore
import net.daldario.ktorwebsocketrest.client.webSocketRPC

/**
 * Fewer than three arguments throw ArrayIndexOutOfBoundsException and a non-numeric port throws
 * NumberFormatException, in both cases before any connection is made.
 */
suspend fun main(args: Array<String>) {
    val store = WebsocketHandlerStore()
    // Reads a required "name" string, and getValue throws if it is missing; for example,
    // {"name":"Ada"} gives status 200 and the payload {"greeting":"Hello, Ada"}.
    store.handlers["greet"] = {
        val name = message.payload.getValue("name").jsonPrimitive.content
        call.responseCode = HttpStatusCode.OK
        call.responsePayload = buildJsonObject { put("greeting", "Hello, $name") }
    }
    // use closes the client once webSocketRPC returns or throws.
    HttpClient(CIO) { install(WebSockets) { contentConverter = KotlinxWebsocketSerializationConverter(Json) } }.use {
        it.webSocketRPC(args[0], args[1].toInt(), "/ws", store, args[2], Json)
    }
}
