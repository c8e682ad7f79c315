/*
 * Serializable envelope sent in both directions; a frame without a payload decodes to an empty
 * JSON object.
 */
package net.daldario.ktorwebsocketrest.shared

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class WebsocketMessage(
    val direction: String,
    val uuid: String,
    val type: String,
    val payload: JsonObject = JsonObject(emptyMap()),
    val status: Int,
)
