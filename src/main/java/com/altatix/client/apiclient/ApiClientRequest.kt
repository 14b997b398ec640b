package com.altatix.client.apiclient

import tools.jackson.databind.JsonNode

// A name and a value: a header, a variable, a path parameter or a form field (a file path when `file`).
data class NameValue(
    val name: String = "",
    val value: String = "",
    val enabled: Boolean = true,
    val file: Boolean = false,
)

// kind: "none", "inherit", "bearer", "basic" or "apikey"; place: "header" or "query".
data class RequestAuth(
    val kind: String = "none",
    val token: String = "",
    val username: String = "",
    val password: String = "",
    val key: String = "",
    val value: String = "",
    val place: String = "header",
)

// kind: "none", "text", "json", "form" or "multipart".
data class RequestBody(
    val kind: String = "none",
    val text: String = "",
    val contentType: String? = null,
    val fields: List<NameValue> = emptyList(),
)

// kind: "status", "time", "header", "json" or "schema".
data class RequestCheck(
    val kind: String = "",
    val path: String = "",
    val op: String = "",
    val value: String = "",
    val schema: JsonNode? = null,
    val enabled: Boolean = true,
)

data class CheckResult(val check: RequestCheck, val passed: Boolean, val message: String)

data class ApiClientRequest(
    val id: String = "",
    val name: String = "",
    val method: String = "GET",
    val url: String = "",
    val pathParams: List<NameValue> = emptyList(),
    val headers: List<NameValue> = emptyList(),
    val body: RequestBody = RequestBody(),
    val auth: RequestAuth = RequestAuth(),
    val folder: String = "",
    val timeoutMs: Long = 30_000L,
    val followRedirects: Boolean = true,
    val checks: List<RequestCheck> = emptyList(),
)

data class ApiClientResponse(
    val status: Int = 0,
    val body: String = "",
    val error: String? = null,
    val checks: List<CheckResult> = emptyList(),
    val truncated: Boolean = false,
    val headers: List<NameValue> = emptyList(),
    val durationMs: Long = 0,
)

// One sent request as a history list shows it; `at` is when it was sent, in epoch milliseconds.
data class HistoryEntry(
    val id: String = "",
    val at: Long = 0,
    val method: String = "",
    val url: String = "",
    val status: Int = 0,
)
