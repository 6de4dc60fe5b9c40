// Runs each job of the lobby session client against the lobby server stand-in in stubs/.
package example

import com.intellij.cwm.connection.lobby.HostLobbyServerClientConfiguration
import com.intellij.cwm.connection.lobby.LobbyServerSessionClient
import com.intellij.cwm.connection.lobby.LobbyServerSessionClientImpl
import com.intellij.cwm.connection.lobby.LobbyServerSessionGuestClientConfigurationForAuthorization
import com.intellij.cwm.connection.lobby.LobbySessionNotFoundException
import com.jetbrains.codeWithMe.lobby.CodeWithMeTransport
import com.jetbrains.codeWithMe.lobby.JoinRequest
import com.jetbrains.codeWithMe.lobby.SessionInfoRequest
import lobbyserver.LobbyServerStandIn

/**
 * use stops the lobby's HTTP server when the block ends, and also when the block throws.
 */
fun main(): Unit = LobbyServerStandIn().use { lobby ->
  val (url, updateToken) = lobby.createSession("host-fingerprint-1")
  // The host configuration repeats the fingerprint given to createSession and the update token it
  // returned. The lobby answers host-only requests with 403 unless both match.
  val host: LobbyServerSessionClient =
    LobbyServerSessionClientImpl(HostLobbyServerClientConfiguration(url, "host-fingerprint-1", updateToken))
  println("Host's session: ${host.sessionUrl}")
  host.clientConnected(CodeWithMeTransport.DIRECT, "guest-1", "Alice", "alice@example.com")
  host.clientConnected(CodeWithMeTransport.RELAY, "guest-2", null, null)
  // Disconnecting guest-2 after 1500 ms leaves {guest-1, guest-2} minus guest-2, so the session
  // info printed next reports 1 connected client.
  host.clientDisconnected(CodeWithMeTransport.RELAY, 1500, "closed", "guest-2", null, null)
  println("Reported guest-1 and guest-2 connected, guest-2 disconnected")
  println("Session info: ${host.sessionInfo(SessionInfoRequest())}")

  // A guest configuration holds only the session URL, which is enough for join, session info and
  // the token trade.
  val guest: LobbyServerSessionClient =
    LobbyServerSessionClientImpl(LobbyServerSessionGuestClientConfigurationForAuthorization(url))
  println("Guest joined: ${guest.join(JoinRequest())}")
  // The lobby lets each one-time token be traded once, so repeating this call with
  // "one-time-token-1" would fail with HTTP 401.
  println("Guest's session token: ${guest.getSessionToken("one-time-token-1")}")
  try {
    guest.removeSession()
  }
  catch (e: IllegalArgumentException) {
    println("A guest can't remove the session: $e")
  }

  host.removeSession()
  println("Host removed the session")
  try {
    // The lobby answers 404 for a removed session id, and this call is expected to surface that as
    // LobbySessionNotFoundException.
    host.sessionInfo(SessionInfoRequest())
  }
  catch (e: LobbySessionNotFoundException) {
    println("Session info after removal: $e")
  }
}
