// Stand-in for the lobby server, a server that can't be had here: an in-memory lobby on the
// loopback address that answers the session client's requests from the sessions it keeps.
package lobbyserver

import com.jetbrains.codeWithMe.lobby.ClientConnectedRequest
import com.jetbrains.codeWithMe.lobby.ClientConnectedRequest2
import com.jetbrains.codeWithMe.lobby.ClientDisconnectedRequest
import com.jetbrains.codeWithMe.lobby.ClientDisconnectedRequest2
import com.jetbrains.codeWithMe.lobby.JoinResponse
import com.jetbrains.codeWithMe.lobby.RemoveSessionRequest
import com.jetbrains.codeWithMe.lobby.SessionAuthTokenResponse
import com.jetbrains.codeWithMe.lobby.SessionInfoResponse
import com.jetbrains.codeWithMe.lobby.lobbyModelClientJsonFormat as json
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.encodeToString
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class LobbyServerStandIn : AutoCloseable {
  private class Session(val hostFingerprint: String, val updateToken: String) {
    val connectedClients = mutableSetOf<String>()
  }

  private val sessions = ConcurrentHashMap<String, Session>()
  private val spentOneTimeTokens = mutableSetOf<String>()
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
    createContext("/sessions/") { handle(it) }
    start()
  }

  // Registers a session; returns its URL and its session update token
  fun createSession(hostFingerprint: String): Pair<String, String> {
    val id = UUID.randomUUID().toString()
    val updateToken = UUID.randomUUID().toString()
    sessions[id] = Session(hostFingerprint, updateToken)
    return "http://${server.address.address.hostAddress}:${server.address.port}/sessions/$id" to updateToken
  }

  override fun close() = server.stop(0)

  private fun handle(exchange: HttpExchange) = exchange.use {
    val path = it.requestURI.path.removePrefix("/sessions/").split("/")
    val body = it.requestBody.readBytes().decodeToString()
    val (code, answer) = answer(path[0], path.getOrNull(1), body, it.requestHeaders.getFirst("X-One-Time-Token"))
    val bytes = answer.toByteArray()
    it.sendResponseHeaders(code, bytes.size.toLong())
    it.responseBody.write(bytes)
  }

  private fun answer(id: String, method: String?, body: String, oneTimeToken: String?): Pair<Int, String> {
    val session = sessions[id] ?: return 404 to ""
    fun ok(action: () -> Unit) = action().let { 200 to "{}" }
    // The newer host reports and removal must come from the session's host
    fun asHost(hostFingerprint: String, updateToken: String, action: () -> Unit) =
      if (hostFingerprint == session.hostFingerprint && updateToken == session.updateToken) ok(action) else 403 to ""
    return when (method) {
      "clientConnected2" -> json.decodeFromString<ClientConnectedRequest2>(body).run {
        asHost(hostFingerprint, sessionUpdateToken) { session.connectedClients += connectionClientId }
      }
      "clientDisconnected2" -> json.decodeFromString<ClientDisconnectedRequest2>(body).run {
        asHost(hostFingerprint, sessionUpdateToken) { session.connectedClients -= connectionClientId }
      }
      "removeSession" -> json.decodeFromString<RemoveSessionRequest>(body).run {
        asHost(hostFingerprint, sessionUpdateToken) { sessions.remove(id) }
      }
      "clientConnected" -> ok {
        session.connectedClients += json.decodeFromString<ClientConnectedRequest>(body).connectionClientId
      }
      "clientDisconnected" -> ok {
        session.connectedClients -= json.decodeFromString<ClientDisconnectedRequest>(body).connectionClientId
      }
      "sessionInfo" -> 200 to json.encodeToString(SessionInfoResponse(session.connectedClients.size))
      "join" -> 200 to json.encodeToString(JoinResponse(session.hostFingerprint))
      "getSessionToken" ->
        if (oneTimeToken.isNullOrBlank() || !spentOneTimeTokens.add(oneTimeToken)) 401 to ""
        else 200 to json.encodeToString(SessionAuthTokenResponse(UUID.randomUUID().toString()))
      else -> 404 to ""
    }
  }
}
