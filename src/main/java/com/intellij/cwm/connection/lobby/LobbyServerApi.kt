/*
 * Holds an empty serializable response and an IOException subtype for a lobby session that no
 * longer exists.
 */
package com.intellij.cwm.connection.lobby

import kotlinx.serialization.Serializable
import java.io.IOException

object LobbyServerApi {
  @Serializable
  class EmptyResponse
}

class LobbySessionNotFoundException(message: String, cause: Throwable?) : IOException(message, cause)
