package app.http

import com.altatix.client.apiclient.ApiClientResponse
import com.altatix.client.apiclient.ApiClientRun
import com.altatix.client.apiclient.RunEvent
import com.altatix.client.apiclient.RunReport
import com.altatix.client.apiclient.RunStep
import java.util.UUID
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext

/**
 * Streams a [RunEvent] flow for an [ApiClientRun]: `started`, a `step` per
 * executed call (rows of the run's [ApiClientRun.data] outer, requests inner),
 * then `finished`. Empty data means one pass through the request list.
 *
 * If the flow fails or is cancelled after `started` and before the final
 * report is built, the report is still written with `status: "stopped"`
 * under a NonCancellable context.
 */
class RunEmitter(
    private val executor: HttpExecutor,
    private val clock: () -> Long,
) {
    fun runFlow(
        run: ApiClientRun,
        context: HttpExecutor.RequestContext,
        writeReport: suspend (RunReport) -> Unit,
    ): Flow<RunEvent> = flow {
        // One empty row makes the request list run exactly once.
        val rows = run.data.ifEmpty { listOf(emptyMap()) }
        var report = RunReport(
            id = UUID.randomUUID().toString(),
            name = run.name,
            environment = run.environment,
            started = clock(),
            expectedSteps = run.requests.size * rows.size,
        )
        emit(RunEvent("started", report))
        var finishing = false
        try {
            var index = 0
            rows@ for ((rowIndex, row) in rows.withIndex()) {
                // Headers from earlier requests feed later ones only within the same row, because
                // this map resets for each row.
                val chained = mutableMapOf<String, String>()
                for (request in run.requests) {
                    // Index counts across rows, so the pause comes before every call except the
                    // first.
                    if (index > 0 && run.delayMs > 0) delay(run.delayMs)
                    val ctx = context.copy(
                        variables = context.variables.withEnvironments(row, chained),
                    )
                    val record = executor.execute(request, ctx)
                    chained.putAll(record.headers)
                    val response = record.response
                    // A status of zero or less counts as a failed step.
                    val passed = response.status > 0 &&
                        response.error == null &&
                        response.checks.all { it.passed }
                    val step = RunStep(
                        index = index,
                        row = rowIndex,
                        requestId = request.id,
                        label = request.name.ifBlank { "${request.method} ${request.url}" },
                        response = response.truncateBody(),
                        passed = passed,
                    )
                    report = report.copy(steps = report.steps + step)
                    emit(RunEvent("step", report, step))
                    index++
                    if (!passed && run.stopOnFailure) {
                        break@rows
                    }
                }
            }
            finishing = true
            report = report.copy(
                finished = clock(),
                status = if (report.steps.all { it.passed } &&
                    report.steps.size == report.expectedSteps
                ) "passed" else "failed",
            )
            writeReport(report)
            emit(RunEvent("finished", report))
        } finally {
            // The flag goes up before the final report is built, so a failure after this point,
            // including in writeReport, never writes a second "stopped" report.
            if (!finishing) {
                // NonCancellable lets the suspending write finish even when the flow's collector
                // was cancelled.
                withContext(NonCancellable) {
                    writeReport(
                        report.copy(finished = clock(), status = "stopped"),
                    )
                }
            }
        }
    }

    // Step bodies longer than 262144 chars are cut and flagged as truncated.
    private fun ApiClientResponse.truncateBody(): ApiClientResponse {
        if (body.length <= 262_144) return this
        return copy(body = body.substring(0, 262_144), truncated = true)
    }
}
