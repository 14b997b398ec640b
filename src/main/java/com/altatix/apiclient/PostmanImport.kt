/*
 * Holds what one Postman import yields, from its name to requests, variables, auth, environments
 * and notes.
 */
package com.altatix.apiclient

import com.altatix.client.apiclient.ApiClientRequest
import com.altatix.client.apiclient.ApiEnvironment
import com.altatix.client.apiclient.NameValue
import com.altatix.client.apiclient.RequestAuth

/**
 * Every field except name has a default, so an import can be built by naming only what it found.
 */
data class PostmanImport(
    val name: String,
    val requests: List<ApiClientRequest> = emptyList(),
    val variables: List<NameValue> = emptyList(),
    val auth: RequestAuth = RequestAuth(),
    val environments: List<ApiEnvironment> = emptyList(),
    val notes: List<String> = emptyList(),
)
