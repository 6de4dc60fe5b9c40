/*
 * Sends a host's or guest's session calls to the lobby server as JSON POST requests against the
 * configured API base URL. Host-only calls (client connected, client disconnected, session
 * removal) and the guest token exchange first check the configuration type; that check also
 * smart-casts it so its fingerprint and update token can be read. Most calls go through
 * postWithErrorResponseHandle, which turns an HTTP 404 into LobbySessionNotFoundException. The
 * connect and disconnect notices resend an older, smaller body when the newer one fails with
 * IOException. Log and precondition texts come from decryptString, which decodes entries of an
 * in-class string table on first use and caches them.
 */
package com.intellij.cwm.connection.lobby

import com.intellij.cwm.connection.lobby.request.ClientConnected2LobbyRequest
import com.intellij.cwm.connection.lobby.request.ClientConnectedLobbyRequest
import com.intellij.cwm.connection.lobby.request.ClientDisconnected2LobbyRequest
import com.intellij.cwm.connection.lobby.request.ClientDisconnectedLobbyRequest
import com.intellij.cwm.connection.lobby.request.GetSessionTokenLobbyRequest
import com.intellij.cwm.connection.lobby.request.JoinSessionLobbyRequest
import com.intellij.cwm.connection.lobby.request.LobbyRequest
import com.intellij.cwm.connection.lobby.request.RemoveSessionLobbyRequest
import com.intellij.cwm.connection.lobby.request.SessionInfoLobbyRequest
import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import com.jetbrains.codeWithMe.lobby.ClientConnectedRequest
import com.jetbrains.codeWithMe.lobby.ClientConnectedRequest2
import com.jetbrains.codeWithMe.lobby.ClientDisconnectedRequest
import com.jetbrains.codeWithMe.lobby.ClientDisconnectedRequest2
import com.jetbrains.codeWithMe.lobby.CodeWithMeTransport
import com.jetbrains.codeWithMe.lobby.HideableString
import com.jetbrains.codeWithMe.lobby.JoinRequest
import com.jetbrains.codeWithMe.lobby.JoinResponse
import com.jetbrains.codeWithMe.lobby.RemoveSessionRequest
import com.jetbrains.codeWithMe.lobby.SessionAuthTokenResponse
import com.jetbrains.codeWithMe.lobby.SessionInfoRequest
import com.jetbrains.codeWithMe.lobby.SessionInfoResponse
import com.jetbrains.codeWithMe.lobby.lobbyModelClientJsonFormat
import kotlinx.serialization.decodeFromString
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException

/**
 * Configuration is passed to the base class and also kept as a private val. The is-checks below
 * can smart-cast only because it is a private val.
 */
internal class LobbyServerSessionClientImpl(
  private val configuration: LobbyServerSessionClientConfigurations
) : LobbyServerClientBase(configuration), LobbyServerSessionClient {

  /**
   * Built anew on every access, so each request parses apiBaseUrl again. A malformed value
   * surfaces as URISyntaxException from whichever method reads sessionUrl.
   */
  override val sessionUrl: URI
    @Throws(URISyntaxException::class)
    get() = URI(configuration.apiBaseUrl)

  override fun clientConnected(transport: CodeWithMeTransport,
                               connectionClientId: String,
                               connectedClientMoniker: String?,
                               connectedUserSubject: String?) {
    // Throws IllegalArgumentException before any network call when this is not a host client.
    // Passing the check smart-casts configuration, which makes hostFingerprint and
    // sessionUpdateToken reachable.
    require(configuration is HostLobbyServerClientConfiguration) {
      decryptString(440788410 + 18230, 440788410 + 11937, 99428052092737L.toInt())
    }
    try {
      // The newer body carries the host credentials plus the optional moniker and user subject.
      // Each is wrapped in HideableString only when non-null, so a null argument stays null.
      val request = ClientConnectedRequest2(
        configuration.hostFingerprint,
        configuration.sessionUpdateToken,
        transport,
        connectionClientId,
        connectedClientMoniker?.let {
          HideableString(it)
        },
        connectedUserSubject?.let {
          HideableString(it)
        }
      )

      val clientConnected2Request = ClientConnected2LobbyRequest(sessionUrl, request)
      postWithErrorResponseHandle<LobbyServerApi.EmptyResponse>(clientConnected2Request)
    }
    catch (e: IOException) {
      // Only IOException leads to the fallback. The older body keeps just the transport and client
      // id and is posted directly, so a 404 here is not mapped to LobbySessionNotFoundException.
      // An exception thrown inside this catch block is not handled by the Throwable clause below
      // and reaches the caller.
      logger.info(decryptString(440788410 + 18237, 440788410 + 24399, 99428052092737L.toInt()), e)
      // Falls back to the older request format
      val clientConnectedRequest = ClientConnectedLobbyRequest(sessionUrl,
                                                               ClientConnectedRequest(transport, connectionClientId))
      jsonPostRequest(clientConnectedRequest.kind.description,
                      clientConnectedRequest.url,
                      clientConnectedRequest.method,
                      clientConnectedRequest.requestString,
                      clientConnectedRequest.allowedHttpErrorCodes,
                      { lobbyModelClientJsonFormat.decodeFromString<LobbyServerApi.EmptyResponse>(it) },
                      LobbyServerApi.EmptyResponse::class,
                      clientConnectedRequest.additionalHeaders)
    }
    catch (throwable: Throwable) {
      // Any other failure of the newer request is logged as a warning and swallowed; this clause
      // never rethrows.
      logger.warn(decryptString(440788410 + 18236, 440788410 + 7861, 99428052092737L.toInt()), throwable)
    }
  }

  override fun clientDisconnected(transport: CodeWithMeTransport,
                                  connectionTimeMs: Long,
                                  disconnectReason: String,
                                  connectionClientId: String,
                                  disconnectedClientMoniker: String?,
                                  disconnectedUserSubject: String?) {
    require(configuration is HostLobbyServerClientConfiguration) {
      decryptString(1431546540 + 5088, 1431546540 - 584, 12909240145207L.toInt())
    }
    try {
      // Same shape as the connect notice, adding connection time and reason. The fallback below
      // keeps those two fields but drops the host credentials and the optional identities.
      val request = ClientDisconnectedRequest2(
        configuration.hostFingerprint,
        configuration.sessionUpdateToken,
        transport,
        connectionTimeMs,
        disconnectReason,
        connectionClientId,
        disconnectedClientMoniker?.let {
          HideableString(it)
        },
        disconnectedUserSubject?.let {
          HideableString(it)
        },
      )

      val clientDisconnected2Request = ClientDisconnected2LobbyRequest(sessionUrl, request)
      postWithErrorResponseHandle<LobbyServerApi.EmptyResponse>(clientDisconnected2Request)
    }
    catch (e: IOException) {
      logger.info(decryptString(1431546540 + 5091, -1431546540 - 11103, 12909240145207L.toInt()), e)
      // Falls back to the older request format
      val clientDisconnectedRequest = ClientDisconnectedLobbyRequest(sessionUrl,
                                                                     ClientDisconnectedRequest(transport,
                                                                                               connectionTimeMs,
                                                                                               disconnectReason,
                                                                                               connectionClientId))
      jsonPostRequest(clientDisconnectedRequest.kind.description,
                      clientDisconnectedRequest.url,
                      clientDisconnectedRequest.method,
                      clientDisconnectedRequest.requestString,
                      clientDisconnectedRequest.allowedHttpErrorCodes,
                      { lobbyModelClientJsonFormat.decodeFromString<LobbyServerApi.EmptyResponse>(it) },
                      LobbyServerApi.EmptyResponse::class,
                      clientDisconnectedRequest.additionalHeaders)
    }
    catch (throwable: Throwable) {
      logger.warn(decryptString(1431546540 + 5090, -1431546540 + 115, 12909240145207L.toInt()), throwable)
    }
  }

  /**
   * Works with any configuration type. A 404 becomes LobbySessionNotFoundException through
   * postWithErrorResponseHandle, and join behaves the same way.
   */
  override fun sessionInfo(request: SessionInfoRequest): SessionInfoResponse {
    val sessionInfoRequest = SessionInfoLobbyRequest(sessionUrl, request)
    return postWithErrorResponseHandle(sessionInfoRequest)
  }

  override fun join(request: JoinRequest): JoinResponse {
    val joinRequest = JoinSessionLobbyRequest(sessionUrl, request)
    return postWithErrorResponseHandle(joinRequest)
  }

  /**
   * Host-only. Unlike the connect and disconnect notices, failures here are not caught, so
   * IOException or LobbySessionNotFoundException reaches the caller.
   */
  override fun removeSession() {
    require(configuration is HostLobbyServerClientConfiguration) {
      decryptString(512614770 - 20414, 512614770 - 23062, 59733892561423L.toInt())
    }
    val removeSessionRequest = RemoveSessionLobbyRequest(sessionUrl,
                                                         RemoveSessionRequest(configuration.hostFingerprint,
                                                                              configuration.sessionUpdateToken))

    postWithErrorResponseHandle<LobbyServerApi.EmptyResponse>(removeSessionRequest)
  }

  override fun getSessionToken(oneTimeToken: String): SessionAuthTokenResponse {
    // Guest-only. This call bypasses postWithErrorResponseHandle, so a 404 arrives as
    // ErrorHttpResponseException rather than LobbySessionNotFoundException. The .first at the end
    // keeps only the decoded response.
    require(configuration is LobbyServerSessionGuestClientConfigurationForAuthorization) {
      decryptString(-596368500 + 31983, 596368500 - (-23195).toChar().code, 32912930720710L.toInt())
    }
    val getSessionTokenRequest = GetSessionTokenLobbyRequest(sessionUrl, oneTimeToken)
    return jsonPostRequest(getSessionTokenRequest.kind.description,
                           getSessionTokenRequest.url,
                           getSessionTokenRequest.method,
                           getSessionTokenRequest.requestString,
                           getSessionTokenRequest.allowedHttpErrorCodes,
                           { lobbyModelClientJsonFormat.decodeFromString<SessionAuthTokenResponse>(it) },
                           SessionAuthTokenResponse::class,
                           getSessionTokenRequest.additionalHeaders).first
  }

  // Posts the request and reports a 404 response as a missing session
  private inline fun <reified TResp : Any> postWithErrorResponseHandle(request: LobbyRequest): TResp {
    // TResp is reified so that the decoder lambda and TResp::class both name the caller's concrete
    // response type; reified requires the function to be inline.
    try {
      return jsonPostRequest(request.kind.description,
                             request.url,
                             request.method,
                             request.requestString,
                             request.allowedHttpErrorCodes,
                             { lobbyModelClientJsonFormat.decodeFromString<TResp>(it) },
                             TResp::class,
                             request.additionalHeaders).first
    }
    catch (e: ErrorHttpResponseException) {
      // Only 404 is translated, and the original exception is kept as the cause. Every other HTTP
      // error is rethrown unchanged.
      if (e.responseCode == 404) {
        throw LobbySessionNotFoundException(e.presentableMessage, e)
      }
      throw e
    }
  }

  companion object {
    /**
     * Per-position keys that init cycles through with j % 7 for each chunk character, so position
     * 7 wraps back to the first key.
     */
    private val CHUNK_KEYS = intArrayOf(91, 52, 77, 111, 38, 73, 74)

    /**
     * Indexed by the low byte of an encoded string's first character (code and 0xff), so the index
     * always stays inside the table.
     */
    private val BYTE_KEYS = intArrayOf(
      192, 157, 214, 9, 51, 150, 198, 78, 75, 85, 72, 117, 14, 129, 197, 216,
      44, 96, 142, 1, 23, 208, 124, 20, 94, 230, 119, 243, 123, 169, 110, 248,
      253, 2, 241, 165, 141, 231, 112, 154, 95, 7, 65, 242, 24, 118, 99, 199,
      81, 151, 49, 88, 143, 5, 48, 255, 105, 219, 109, 104, 251, 174, 187, 190,
      234, 41, 76, 10, 115, 55, 164, 175, 162, 17, 218, 45, 179, 39, 71, 97,
      57, 128, 101, 108, 114, 166, 18, 247, 131, 236, 69, 232, 86, 176, 170, 22,
      167, 147, 145, 70, 0, 64, 249, 98, 223, 185, 79, 244, 80, 235, 186, 91,
      50, 188, 68, 74, 212, 67, 37, 116, 203, 134, 15, 132, 213, 82, 229, 135,
      120, 43, 177, 121, 61, 238, 16, 31, 32, 130, 56, 13, 34, 233, 11, 30,
      215, 53, 217, 89, 220, 144, 183, 246, 210, 127, 221, 182, 8, 225, 184, 160,
      90, 38, 28, 173, 46, 202, 149, 168, 159, 33, 222, 254, 59, 250, 77, 194,
      204, 153, 237, 26, 87, 66, 63, 42, 205, 100, 228, 224, 36, 12, 206, 181,
      125, 35, 226, 227, 113, 189, 4, 29, 139, 136, 240, 6, 47, 191, 83, 19,
      3, 25, 152, 195, 126, 200, 252, 207, 84, 52, 27, 245, 137, 138, 239, 60,
      54, 21, 196, 73, 62, 163, 180, 103, 102, 156, 178, 40, 148, 93, 92, 111,
      146, 211, 122, 158, 161, 106, 171, 140, 193, 107, 155, 201, 209, 133, 172, 58
    )

    // Encrypted string table and its lazily decrypted cache
    private val encryptedStrings: Array<String?>
    /**
     * Both arrays have 17 slots. decryptedStrings fills one slot at a time on first request and
     * returns the cached value after that.
     */
    private val decryptedStrings: Array<String?>

    init {
      // Walks data as a run of chunks, where the character after each chunk gives the next chunk's
      // length. Each character is XORed with key xor CHUNK_KEYS[j % 7].
      val strings = arrayOfNulls<String>(17)
      var count = 0
      var data = ""
      var length = data.length
      var chunkLength = 13
      var offset = -1
      var key = 21
      var lastPart = false
      while (true) {
        // offset starts at -1 and is advanced here. That step skips the length character after
        // each chunk and starts a fresh pass at 0.
        offset++
        if (offset + chunkLength > length) break
        val chars = data.substring(offset, offset + chunkLength).toCharArray()
        var j = 0
        do {
          chars[j] = (chars[j].code xor (key xor CHUNK_KEYS[j % 7])).toChar()
          j++
        }
        while (j < chars.size)
        // count advances once per chunk, so both passes together must yield at most 17 chunks, the
        // size of strings.
        strings[count++] = String(chars).intern()
        offset += chunkLength
        if (offset < length) {
          chunkLength = data[offset].code
          continue
        }
        // When the first pass runs out, a second pass starts over a new data string with first
        // chunk length '6'.code and key 109. lastPart stops the loop after that second pass.
        if (lastPart) {
          break
        }
        data = ""
        length = data.length
        chunkLength = '6'.code
        offset = -1
        key = 109
        lastPart = true
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(17)
    }

    private fun decryptString(index: Int, seed: Int, mask: Int): String {
      // Mixes index and mask with a fixed constant and keeps 16 bits. Callers' constants must land
      // below 17, or the array access throws.
      val slot = (index xor mask xor 0xffffebb2.toInt()) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]?.toCharArray() ?: return ""
        val tableKey = BYTE_KEYS[chars[0].code and 0xff]
        val mixed = seed xor mask
        // Two starting keys come from seed xor mask: the low byte for even positions and the
        // second byte for odd ones. Each is reduced by the table value and wrapped into 0..255;
        // for example, a low byte of 10 with table value 30 gives -20 + 256 = 236.
        var evenKey = (mixed and 0xff) - tableKey
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - tableKey
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // After a character is decoded, the key is rotated right by three bits within a byte
            // and XORed with that decoded character, so each position depends on all earlier ones
            // of the same parity. For example, key 16 rotates to 2.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Interned and cached, so later calls for the same slot skip decoding.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }
}
