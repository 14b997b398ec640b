package app.http

import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.http.HttpClient
import java.net.http.HttpConnectTimeoutException
import java.net.http.HttpRequest
import java.net.http.HttpTimeoutException
import java.nio.channels.UnresolvedAddressException
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.await
import kotlinx.coroutines.runInterruptible

/**
 * An [HttpTransport] over [java.net.http.HttpClient] running on virtual threads.
 *
 * One client is kept per cookie key and redirect setting, and one cookie store per cookie key.
 */
class JvmHttpEngine(
  /**
   * The most of a body that is read; anything past it is left unread.
   */
  private val maxBodyBytes: Int = 64 * 1024 * 1024,
) : HttpTransport {

  private val executor = Executors.newVirtualThreadPerTaskExecutor()
  private val cookieManagers = ConcurrentHashMap<String, CookieManager>()
  private val clients = ConcurrentHashMap<Pair<String, Boolean>, HttpClient>()

  override suspend fun send(request: RequestSpec): HttpResponse {
    // Both clients of a cookie key share that key's one store, so the redirect setting never
    // splits the cookies.
    val client = clients.computeIfAbsent(request.cookieKey to request.followRedirects) {
      HttpClient.newBuilder()
        .executor(executor)
        .connectTimeout(Duration.ofMillis(10_000))
        .followRedirects(
          if (request.followRedirects) HttpClient.Redirect.NORMAL
          else HttpClient.Redirect.NEVER
        )
        .cookieHandler(cookieManagers.computeIfAbsent(request.cookieKey) {
          // A null store gives the manager its own in-memory store; every cookie is accepted,
          // whatever its origin.
          CookieManager(null, CookiePolicy.ACCEPT_ALL)
        })
        .build()
    }

    val httpRequest = HttpRequest.newBuilder(request.uri)
      .timeout(Duration.ofMillis(request.timeoutMillis))
      .apply {
        for ((name, value) in request.headers) {
          // The platform keeps control of these, and refuses to send them by hand anyway.
          if (name.lowercase() in RESTRICTED_HEADERS) continue
          header(name, value)
        }
      }
      .method(
        request.method,
        request.body?.let { HttpRequest.BodyPublishers.ofByteArray(it) }
          ?: HttpRequest.BodyPublishers.noBody()
      )
      .build()

    // Taken before sending, so the duration covers the connection, the wait and the body read.
    val started = System.nanoTime()
    val response = try {
      // A stream, not a string: the body is read up to the cap, off this thread.
      client.sendAsync(httpRequest, java.net.http.HttpResponse.BodyHandlers.ofInputStream()).await()
    } catch (cause: HttpConnectTimeoutException) {
      // Before its base class, HttpTimeoutException.
      throw IllegalStateException(
        "${request.uri.authority} did not take the connection within 10 s.",
        cause
      )
    } catch (cause: HttpTimeoutException) {
      // Shown in seconds: a timeout of 2500 ms reads "2.5 s".
      throw IllegalStateException(
        "No answer within ${request.timeoutMillis / 1000.0} s. " +
          "Raise the timeout in the request's settings if it is slow on purpose.",
        cause
      )
    } catch (cause: ConnectException) {
      throw IllegalStateException(
        "Nothing is listening at ${request.uri.authority}: is the app running?", cause
      )
    } catch (cause: UnresolvedAddressException) {
      throw IllegalStateException("There is no host ${request.uri.host}.", cause)
    } catch (cause: IOException) {
      throw IllegalStateException(cause.message ?: cause::class.simpleName ?: "The connection failed.", cause)
    }
    // Off the dispatcher: the body read blocks until the cap or the end.
    val (body, complete) = runInterruptible(Dispatchers.IO) {
      // The stream is closed even when the cap left bytes unread.
      response.body().use { it.readBody() }
    }
    // Whole milliseconds, rounded down: 1_999_999 ns gives 1.
    val durationMs = (System.nanoTime() - started) / 1_000_000

    // The HTTP/2 ":status" pseudo-header is dropped, since the status code is passed separately;
    // each header value becomes its own pair.
    return HttpResponse(
      response.statusCode(),
      response.headers().map()
        .flatMap { (name, values) -> values.map { name to it } }
        .filter { it.first != ":status" },
      body,
      complete,
      // `content-length` is the count the reply announces: known even when the body was cut off.
      if (complete) body.size.toLong()
        else maxOf(response.headers().firstValueAsLong("content-length").orElse(-1), body.size.toLong()),
      durationMs,
      response.uri().toString(),
    )
  }

  /** At most [maxBodyBytes], and whether that was the whole body. */
  private fun InputStream.readBody(): Pair<ByteArray, Boolean> {
    val body = readNBytes(maxBodyBytes)
    // One more byte is read to tell a cut body from one that ends exactly at the cap: a body of
    // exactly maxBodyBytes gives -1 here and counts as complete.
    return body to (read() == -1)
  }

  /**
   * Both clients of the key use this store, so both lose the cookies.
   */
  override fun clearCookies(cookieKey: String) {
    // Forgets every cookie kept under this key.
    cookieManagers[cookieKey]?.cookieStore?.removeAll()
  }

  override fun close() {
    // A client that fails to close does not keep the others or the executor open.
    for (client in clients.values) runCatching { client.close() }
    executor.close()
  }

  companion object {
    /**
     * Headers the platform sets itself; any given with a request are dropped.
     */
    private val RESTRICTED_HEADERS =
      setOf("connection", "content-length", "expect", "host", "upgrade")
  }
}
