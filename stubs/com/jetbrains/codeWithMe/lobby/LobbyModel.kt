// Stand-in for the lobby's wire model, outside code that can't be had here: the requests and
// responses the session client sends and reads, and the JSON format they travel in.
package com.jetbrains.codeWithMe.lobby

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

val lobbyModelClientJsonFormat: Json = Json { ignoreUnknownKeys = true }

// How a guest reaches the host: directly or through a relay
@Serializable
enum class CodeWithMeTransport { DIRECT, RELAY }

// Personal data: serialized as the plain string, hidden from toString
@Serializable
@JvmInline
value class HideableString(val value: String) {
  override fun toString(): String = "<hidden>"
}

@Serializable
data class ClientConnectedRequest(val transport: CodeWithMeTransport, val connectionClientId: String)

@Serializable
data class ClientConnectedRequest2(val hostFingerprint: String,
                                   val sessionUpdateToken: String,
                                   val transport: CodeWithMeTransport,
                                   val connectionClientId: String,
                                   val connectedClientMoniker: HideableString?,
                                   val connectedUserSubject: HideableString?)

@Serializable
data class ClientDisconnectedRequest(val transport: CodeWithMeTransport,
                                     val connectionTimeMs: Long,
                                     val disconnectReason: String,
                                     val connectionClientId: String)

@Serializable
data class ClientDisconnectedRequest2(val hostFingerprint: String,
                                      val sessionUpdateToken: String,
                                      val transport: CodeWithMeTransport,
                                      val connectionTimeMs: Long,
                                      val disconnectReason: String,
                                      val connectionClientId: String,
                                      val disconnectedClientMoniker: HideableString?,
                                      val disconnectedUserSubject: HideableString?)

@Serializable
data class RemoveSessionRequest(val hostFingerprint: String, val sessionUpdateToken: String)

// The session is the URL: these requests carry no fields
@Serializable
class SessionInfoRequest

@Serializable
class JoinRequest

@Serializable
data class SessionInfoResponse(val connectedClients: Int)

@Serializable
data class JoinResponse(val hostFingerprint: String)

@Serializable
data class SessionAuthTokenResponse(val sessionToken: String)
