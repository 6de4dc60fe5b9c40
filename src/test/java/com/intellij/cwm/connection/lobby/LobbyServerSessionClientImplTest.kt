/*
 * Tests the session client over real HTTP against the in-memory LobbyServerStandIn. JUnit 5 builds
 * a new instance per test, so each test gets its own lobby and a fresh session. Each test also
 * gets three clients: the host with the right update token, a host with a wrong one, and a guest.
 * The lobby is closed after each test, and connectedClients reads the count through the guest.
 */
package com.intellij.cwm.connection.lobby

import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import com.jetbrains.codeWithMe.lobby.CodeWithMeTransport.DIRECT
import com.jetbrains.codeWithMe.lobby.JoinRequest
import com.jetbrains.codeWithMe.lobby.SessionInfoRequest
import lobbyserver.LobbyServerStandIn
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class LobbyServerSessionClientImplTest {
  private val lobby = LobbyServerStandIn()
  private val session = lobby.createSession("fingerprint")
  private val host = client(HostLobbyServerClientConfiguration(session.first, "fingerprint", session.second))
  /**
   * The lobby answers 403 to this host's newer reports and to its removal, since its token isn't
   * the one createSession returned.
   */
  private val wrongTokenHost = client(HostLobbyServerClientConfiguration(session.first, "fingerprint", "wrong"))
  private val guest = client(LobbyServerSessionGuestClientConfigurationForAuthorization(session.first))

  private fun client(configuration: LobbyServerSessionClientConfigurations): LobbyServerSessionClient =
    LobbyServerSessionClientImpl(configuration)

  private fun connectedClients() = guest.sessionInfo(SessionInfoRequest()).connectedClients

  @AfterEach
  fun stopLobby() = lobby.close()

  @Test
  fun `connected and disconnected reports move the session info's count`() {
    host.clientConnected(DIRECT, "a", "moniker", "subject")
    host.clientConnected(DIRECT, "b", null, null)
    host.clientDisconnected(DIRECT, 10, "closed", "a", null, null)
    assertEquals(1, connectedClients())
  }

  @Test
  fun `a refused newer report falls back to the older format`() {
    // The lobby refuses clientConnected2 here with 403 but accepts the older clientConnected
    // without a token check. A count of 1 therefore shows that the report was resent in the older
    // format.
    wrongTokenHost.clientConnected(DIRECT, "a", null, null)
    assertEquals(1, connectedClients())
    wrongTokenHost.clientDisconnected(DIRECT, 10, "closed", "a", null, null)
    assertEquals(0, connectedClients())
  }

  @Test
  fun `join returns the host's fingerprint`() {
    assertEquals("fingerprint", guest.join(JoinRequest()).hostFingerprint)
  }

  @Test
  fun `only the host's token removes the session, after which it is not found`() {
    // The lobby's 403 for the wrong token must reach the caller as ErrorHttpResponseException.
    assertEquals(403, assertThrows<ErrorHttpResponseException> { wrongTokenHost.removeSession() }.responseCode)
    host.removeSession()
    // After removal the lobby answers 404 for the session id, and the client is expected to turn
    // that into LobbySessionNotFoundException.
    assertThrows<LobbySessionNotFoundException> { guest.sessionInfo(SessionInfoRequest()) }
    assertThrows<LobbySessionNotFoundException> { guest.join(JoinRequest()) }
  }

  @Test
  fun `a one-time token is traded for a session token once`() {
    assertFalse(guest.getSessionToken("once").sessionToken.isBlank())
    // The lobby recorded the first trade of "once" in its spent set, so the second trade gets 401.
    assertEquals(401, assertThrows<ErrorHttpResponseException> { guest.getSessionToken("once") }.responseCode)
  }

  @Test
  fun `the wrong kind of configuration fails each require`() {
    assertThrows<IllegalArgumentException> { guest.clientConnected(DIRECT, "a", null, null) }
    assertThrows<IllegalArgumentException> { guest.clientDisconnected(DIRECT, 10, "closed", "a", null, null) }
    assertThrows<IllegalArgumentException> { guest.removeSession() }
    assertThrows<IllegalArgumentException> { host.getSessionToken("once") }
  }
}
