/*
 * Declares what a client of one lobby session can do: report guests connecting and disconnecting,
 * read session info, join, remove the session, and trade a one-time token for a session token. The
 * example and tests make host reports and removal through a host configuration and token trades
 * through a guest one. They expect IllegalArgumentException when the roles are swapped.
 */
package com.intellij.cwm.connection.lobby

import com.jetbrains.codeWithMe.lobby.CodeWithMeTransport
import com.jetbrains.codeWithMe.lobby.JoinRequest
import com.jetbrains.codeWithMe.lobby.JoinResponse
import com.jetbrains.codeWithMe.lobby.SessionAuthTokenResponse
import com.jetbrains.codeWithMe.lobby.SessionInfoRequest
import com.jetbrains.codeWithMe.lobby.SessionInfoResponse
import java.net.URI

interface LobbyServerSessionClient {
  val sessionUrl: URI

  fun clientConnected(transport: CodeWithMeTransport,
                      connectionClientId: String,
                      connectedClientMoniker: String?,
                      connectedUserSubject: String?)

  fun clientDisconnected(transport: CodeWithMeTransport,
                         connectionTimeMs: Long,
                         disconnectReason: String,
                         connectionClientId: String,
                         disconnectedClientMoniker: String?,
                         disconnectedUserSubject: String?)

  fun sessionInfo(request: SessionInfoRequest): SessionInfoResponse

  fun join(request: JoinRequest): JoinResponse

  fun removeSession()

  fun getSessionToken(oneTimeToken: String): SessionAuthTokenResponse
}
