/*
 * Packages each lobby call as a request ready to send. A request holds a Kind, which names the URL
 * method segment and a description, along with the session URL, the JSON body, extra headers and
 * allowed error codes; these match the parameters of jsonPostRequest. Each subclass serializes its
 * wire-model request with lobbyModelClientJsonFormat in its constructor, so the body is encoded
 * once, when the request is built.
 */
package com.intellij.cwm.connection.lobby.request

import com.jetbrains.codeWithMe.lobby.ClientConnectedRequest
import com.jetbrains.codeWithMe.lobby.ClientConnectedRequest2
import com.jetbrains.codeWithMe.lobby.ClientDisconnectedRequest
import com.jetbrains.codeWithMe.lobby.ClientDisconnectedRequest2
import com.jetbrains.codeWithMe.lobby.JoinRequest
import com.jetbrains.codeWithMe.lobby.RemoveSessionRequest
import com.jetbrains.codeWithMe.lobby.SessionInfoRequest
import com.jetbrains.codeWithMe.lobby.lobbyModelClientJsonFormat
import kotlinx.serialization.encodeToString
import java.net.URI

abstract class LobbyRequest(val kind: Kind,
                            val url: URI,
                            val requestString: String,
                            val additionalHeaders: Map<String, String> = emptyMap()) {
  /**
   * method is the last path segment that is posted to. description fills the "$description failed"
   * error text, e.g. "Session info failed: HTTP 404".
   */
  enum class Kind(val method: String, val description: String) {
    /**
     * Each report comes in a newer "2" form and an older form. The tests expect a refused newer
     * report to fall back to the older one.
     */
    CLIENT_CONNECTED_2("clientConnected2", "Client connected report"),
    CLIENT_CONNECTED("clientConnected", "Client connected report (older format)"),
    CLIENT_DISCONNECTED_2("clientDisconnected2", "Client disconnected report"),
    CLIENT_DISCONNECTED("clientDisconnected", "Client disconnected report (older format)"),
    SESSION_INFO("sessionInfo", "Session info"),
    JOIN_SESSION("join", "Join session"),
    REMOVE_SESSION("removeSession", "Remove session"),
    GET_SESSION_TOKEN("getSessionToken", "Get session token")
  }

  val method: String get() = kind.method
  /**
   * This property is not open and is set to an empty set, so every request here accepts only 2xx
   * answers. Passed to jsonPostRequest, any other status throws.
   */
  val allowedHttpErrorCodes: Set<Int> = emptySet()
}

class ClientConnected2LobbyRequest(url: URI, request: ClientConnectedRequest2)
  : LobbyRequest(Kind.CLIENT_CONNECTED_2, url, lobbyModelClientJsonFormat.encodeToString(request))

class ClientConnectedLobbyRequest(url: URI, request: ClientConnectedRequest)
  : LobbyRequest(Kind.CLIENT_CONNECTED, url, lobbyModelClientJsonFormat.encodeToString(request))

class ClientDisconnected2LobbyRequest(url: URI, request: ClientDisconnectedRequest2)
  : LobbyRequest(Kind.CLIENT_DISCONNECTED_2, url, lobbyModelClientJsonFormat.encodeToString(request))

class ClientDisconnectedLobbyRequest(url: URI, request: ClientDisconnectedRequest)
  : LobbyRequest(Kind.CLIENT_DISCONNECTED, url, lobbyModelClientJsonFormat.encodeToString(request))

class SessionInfoLobbyRequest(url: URI, request: SessionInfoRequest)
  : LobbyRequest(Kind.SESSION_INFO, url, lobbyModelClientJsonFormat.encodeToString(request))

class JoinSessionLobbyRequest(url: URI, request: JoinRequest)
  : LobbyRequest(Kind.JOIN_SESSION, url, lobbyModelClientJsonFormat.encodeToString(request))

class RemoveSessionLobbyRequest(url: URI, request: RemoveSessionRequest)
  : LobbyRequest(Kind.REMOVE_SESSION, url, lobbyModelClientJsonFormat.encodeToString(request))

// The one-time token travels in a header; the body is an empty JSON object
class GetSessionTokenLobbyRequest(url: URI, oneTimeToken: String)
  : LobbyRequest(Kind.GET_SESSION_TOKEN, url, "{}", mapOf("X-One-Time-Token" to oneTimeToken))
