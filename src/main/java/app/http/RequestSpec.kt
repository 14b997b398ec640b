package app.http

import java.net.URI

/**
 * A request as the transport sends it.
 */
class RequestSpec(
  val method: String,
  val uri: URI,
  val headers: List<Pair<String, String>>,
  val body: ByteArray?,
  val timeoutMillis: Long,
  val followRedirects: Boolean,
  /** Selects the cookie store, and with it the client. */
  val cookieKey: String,
)
