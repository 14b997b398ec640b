package com.altatix.client.apiclient

// A collection as stored in its JSON file under api/requests/.
data class ApiCollection(
    val name: String = "",
    val file: String = "",
    val variables: List<NameValue> = emptyList(),
    val auth: RequestAuth = RequestAuth(),
    val requests: List<ApiClientRequest> = emptyList(),
)

// A saved collection and a note for each secret that was left out of its file.
data class CollectionSaved(val collection: ApiCollection, val redactions: List<String>)

data class EnvironmentVariable(
    val name: String = "",
    val value: String = "",
    val secret: Boolean = false,
    val hasValue: Boolean = false,
    val preview: String? = null,
)

data class ApiEnvironment(val name: String = "", val variables: List<EnvironmentVariable> = emptyList())

data class ApiEnvironments(val environments: List<ApiEnvironment> = emptyList(), val file: String = "")
