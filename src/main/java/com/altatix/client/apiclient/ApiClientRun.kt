package com.altatix.client.apiclient

// A collection run: the requests once per data row, with a pause between calls.
data class ApiClientRun(
    val name: String = "",
    val environment: String? = null,
    val requests: List<ApiClientRequest> = emptyList(),
    val data: List<Map<String, String>> = emptyList(),
    val delayMs: Long = 0,
    val stopOnFailure: Boolean = false,
)

// status: "running", then "passed", "failed" or "stopped".
data class RunReport(
    val id: String = "",
    val name: String = "",
    val environment: String? = null,
    val started: Long = 0,
    val expectedSteps: Int = 0,
    val steps: List<RunStep> = emptyList(),
    val finished: Long? = null,
    val status: String = "running",
)

data class RunStep(
    val index: Int = 0,
    val row: Int = 0,
    val requestId: String = "",
    val label: String = "",
    val response: ApiClientResponse = ApiClientResponse(),
    val passed: Boolean = false,
)

// type: "started", "step" or "finished"; step is set on "step" events.
data class RunEvent(val type: String, val report: RunReport, val step: RunStep? = null)
