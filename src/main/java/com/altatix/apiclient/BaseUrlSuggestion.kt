/*
 * Pairs a candidate base URL with a string naming its source.
 */
package com.altatix.apiclient

data class BaseUrlSuggestion(val url: String, val source: String)
