/*
 * Sets a session client's role: the host's configuration adds the session's fingerprint and update
 * token, and the guest's holds only the URL.
 */
package com.intellij.cwm.connection.lobby

interface LobbyServerSessionClientConfigurations {
  // The session's URL on the lobby
  val apiBaseUrl: String
}

class HostLobbyServerClientConfiguration(
  override val apiBaseUrl: String,
  val hostFingerprint: String,
  val sessionUpdateToken: String
) : LobbyServerSessionClientConfigurations

class LobbyServerSessionGuestClientConfigurationForAuthorization(
  override val apiBaseUrl: String
) : LobbyServerSessionClientConfigurations
