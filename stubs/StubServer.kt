// Stand-in for the server on the other side of webSocketRPC. Arguments: port and expected token.
// Each line typed as `TYPE {json object}` is pushed as a REQUEST; text frames that come back are printed.
import io.ktor.serialization.kotlinx.KotlinxWebsocketSerializationConverter
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.receiveDeserialized
import io.ktor.server.websocket.sendSerialized
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.util.UUID
import kotlin.concurrent.thread
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.daldario.ktorwebsocketrest.shared.WebsocketMessage

fun main(args: Array<String>) {
    val lines = Channel<String>()
    thread { while (true) lines.trySendBlocking(readlnOrNull() ?: break) }
    embeddedServer(CIO, port = args[0].toInt()) {
        install(WebSockets) { contentConverter = KotlinxWebsocketSerializationConverter(Json) }
        routing {
            webSocket("/ws") {
                val init = receiveDeserialized<WebsocketMessage>()
                val status = if (init.payload["authToken"]?.jsonPrimitive?.content == args[1]) 200 else 401
                sendSerialized(WebsocketMessage("RESPONSE", init.uuid, init.type, status = status))
                if (status != 200) return@webSocket
                val pusher = launch {
                    for (line in lines) {
                        val payload = Json.decodeFromString<JsonObject>(line.substringAfter(' '))
                        sendSerialized(WebsocketMessage("REQUEST", UUID.randomUUID().toString(), line.substringBefore(' '), payload, 200))
                    }
                }
                for (frame in incoming) if (frame is Frame.Text) println(frame.readText())
                pusher.cancel()
            }
        }
    }.start(wait = true)
}
