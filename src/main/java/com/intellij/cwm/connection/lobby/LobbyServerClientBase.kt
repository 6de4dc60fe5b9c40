/*
 * Gives lobby clients one blocking JSON-over-HTTP POST helper built on a single java.net.http
 * client per instance. A call appends the method name to the session URL and sends the JSON string
 * with the Content-Type header plus any extra headers. Status codes outside 2xx that are not
 * listed as allowed become ErrorHttpResponseException. Otherwise the body goes to the caller's
 * decoder, and the status code is returned beside the result.
 */
package com.intellij.cwm.connection.lobby

import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.reflect.KClass

abstract class LobbyServerClientBase(configuration: LobbyServerSessionClientConfigurations) {
  protected val logger: Logger = LoggerFactory.getLogger(javaClass)

  private val httpClient = HttpClient.newHttpClient()

  // Posts the JSON request to the lobby API method under url; returns the decoded body and the HTTP status code
  protected fun <T : Any> jsonPostRequest(description: String,
                                          url: URI,
                                          method: String,
                                          requestString: String,
                                          allowedHttpErrorCodes: Set<Int>,
                                          decode: (String) -> T,
                                          responseClass: KClass<T>,
                                          additionalHeaders: Map<String, String>): Pair<T, Int> {
    val builder = HttpRequest.newBuilder(URI("$url/$method"))
      .header("Content-Type", "application/json")
      .POST(HttpRequest.BodyPublishers.ofString(requestString))
    additionalHeaders.forEach { (name, value) -> builder.header(name, value) }
    val response = httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofString())
    val code = response.statusCode()
    // Example: a 404 with an empty allowed set throws with the message "Join session failed: HTTP
    // 404". Listing 404 as allowed would instead hand the error body to decode.
    if (code !in 200..299 && code !in allowedHttpErrorCodes) {
      throw ErrorHttpResponseException(code, "$description failed: HTTP $code")
    }
    return decode(response.body()) to code
  }
}
