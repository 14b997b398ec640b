package app.http

import com.altatix.apiclient.HistoryRecord
import com.altatix.client.Json
import com.altatix.client.apiclient.ApiClientRequest
import com.altatix.client.apiclient.ApiClientResponse
import com.altatix.client.apiclient.HistoryEntry
import com.altatix.client.apiclient.NameValue
import com.altatix.client.apiclient.RequestAuth
import java.nio.file.Path
import java.util.UUID
import tools.jackson.databind.JsonNode

/**
 * Sends one request: prepares it, sends it through the transport, runs its checks and keeps it in
 * the history. A request that cannot be prepared or sent gives status 0 and the reason as its error.
 */
class HttpExecutor(
    private val transport: HttpTransport,
    private val history: HistoryStore,
) {
    /**
     * What a send needs beside the request: the variables, the auth that "inherit" takes, the open
     * folder for multipart files, the hosts allowed beside this machine, the host override, the key
     * of the cookie store and the history, and the OpenAPI document schema checks resolve against.
     */
    data class RequestContext(
        val variables: TemplateResolver,
        val key: String,
        val inheritedAuth: RequestAuth? = null,
        val folder: Path? = null,
        val allowedHosts: Set<String> = emptySet(),
        val hostOverride: String? = null,
        val openApi: JsonNode? = null,
    )

    /** The response, and the reply's headers by lowercase name for the requests after it. */
    class Executed(val response: ApiClientResponse, val headers: Map<String, String>)

    suspend fun execute(request: ApiClientRequest, ctx: RequestContext): Executed {
        var url = request.url
        val (response, headers) = try {
            val spec = RequestPreparer.prepare(
                request, ctx.variables, ctx.inheritedAuth, ctx.folder, ctx.allowedHosts, ctx.hostOverride, ctx.key,
            )
            url = spec.uri.toString()
            val reply = transport.send(spec)
            val json = if (reply.header("content-type")?.contains("json", ignoreCase = true) == true) {
                runCatching { Json.mapper.readTree(reply.body) }.getOrNull()?.takeIf { !it.isMissingNode }
            } else {
                null
            }
            ApiClientResponse(
                status = reply.statusCode,
                body = String(reply.body, Charsets.UTF_8),
                checks = CheckEvaluator.checkAll(request.checks, reply, json, ctx.openApi),
                truncated = !reply.complete,
                headers = reply.headers.map { (name, value) -> NameValue(name, value) },
                durationMs = reply.durationMs,
            ) to reply.headers.associate { (name, value) -> name.lowercase() to value }
        } catch (e: StatusException) {
            ApiClientResponse(error = e.message) to emptyMap()
        } catch (e: IllegalStateException) {
            ApiClientResponse(error = e.message) to emptyMap()
        }
        val entry = HistoryEntry(
            id = UUID.randomUUID().toString(),
            at = System.currentTimeMillis(),
            method = request.method.trim().uppercase(),
            url = ctx.variables.maskSensitiveValues(url),
            status = response.status,
        )
        history.putRecord(
            ctx.key,
            HistoryRecord(
                entry,
                response.copy(
                    body = ctx.variables.maskSensitiveValues(response.body),
                    error = response.error?.let(ctx.variables::maskSensitiveValues),
                    headers = response.headers.map { it.copy(value = ctx.variables.maskSensitiveValues(it.value)) },
                ),
            ),
        )
        return Executed(response, headers)
    }
}
