/*
 * Groups three SendTo values with nullable environment, running and base URL strings.
 */
package com.altatix.apiclient

data class SendTarget(
    val environment: String?,
    val choice: SendTo,
    val suggested: SendTo,
    val goesTo: SendTo,
    val running: String?,
    val baseUrl: String?,
)
