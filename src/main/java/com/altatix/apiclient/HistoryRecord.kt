/*
 * Pairs one history entry with its response as a single immutable value.
 */
package com.altatix.apiclient

import com.altatix.client.apiclient.ApiClientResponse
import com.altatix.client.apiclient.HistoryEntry

data class HistoryRecord(val entry: HistoryEntry, val response: ApiClientResponse)
