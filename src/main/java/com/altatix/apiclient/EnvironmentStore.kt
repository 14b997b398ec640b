/*
 * Keeps named API environments in a JSON file in the workspace through FileClient, while secret
 * values stay in memory only. Every read goes through readKeptEnvironments, which gives null when
 * the file is missing; listEnvironments and loadSecrets then fall back to a single "local"
 * environment built from localBaseUrl. Every write goes through writeEnvironments, which creates
 * the file, saves over it with the version just read, or does nothing when the text is unchanged.
 * Two in-memory maps, both keyed by secretKey, hold secret values: secretValues is filled by
 * saveEnvironments and overrideValues by putSecrets. loadSecrets merges file values, held secrets
 * and overrides, with overrides applied last.
 */
package com.altatix.apiclient

import app.http.CollectionRedactor
import app.http.FileApiException
import app.http.FileClient
import app.http.StatusException
import com.altatix.client.Json
import com.altatix.client.apiclient.ApiEnvironment
import com.altatix.client.apiclient.ApiEnvironments
import com.altatix.client.apiclient.EnvironmentVariable
import com.altatix.codewriter.Author
import com.fasterxml.jackson.annotation.JsonInclude
import java.util.concurrent.ConcurrentHashMap

/**
 * localBaseUrl is called afresh on each use and supplies the baseUrl variable of the fallback
 * local environment.
 */
class EnvironmentStore(
    private val client: FileClient,
    private val localBaseUrl: suspend () -> String?,
) {
    /**
     * Secret values live in memory only, keyed by scope, environment and variable name;
     * [overrideValues] holds the values handed in through [putSecrets].
     */
    private val secretValues = ConcurrentHashMap<String, String>()
    private val overrideValues = ConcurrentHashMap<String, String>()

    /**
     * With a file, the result names ENVIRONMENTS_FILE as its source; without one, it holds only
     * the local environment and an empty source.
     */
    suspend fun listEnvironments(scope: String): ApiEnvironments {
        val kept = readKeptEnvironments()
        return if (kept != null) {
            ApiEnvironments(kept.environments.map { toApiEnvironment(scope, it) }, ENVIRONMENTS_FILE)
        } else {
            ApiEnvironments(listOf(toApiEnvironment(scope, readLocalEnvironment())), "")
        }
    }

    /**
     * Names are trimmed before checking, so a blank name or two names equal after trimming fail
     * with 422 before anything is written.
     */
    suspend fun saveEnvironments(
        scope: String,
        environments: List<ApiEnvironment>,
    ): ApiEnvironments {
        val names = environments.map { it.name.trim() }
        if (names.any { it.isEmpty() }) throw StatusException(422, "Every environment needs a name.")
        // For example, "dev" and " dev " both become "dev", form a group of two, and "dev" is
        // reported.
        val duplicate = names.groupBy { it }.filterValues { it.size > 1 }.keys.firstOrNull()
        if (duplicate != null) throw StatusException(422, "There are two environments named $duplicate.")

        val kept = readKeptEnvironments()
        writeEnvironments(
            KeptEnvironments(
                environments.map { environment ->
                    val name = environment.name.trim()
                    KeptEnvironment(
                        name = name,
                        sendTo = kept?.environments?.find { it.name == name }?.sendTo,
                        variables = environment.variables.filter { it.name.isNotBlank() }.map { variable ->
                            if (variable.secret) {
                                // An empty secret keeps any value already held, because
                                // toApiEnvironment always hands secrets out as "", so sending a
                                // list back unchanged does not wipe them.
                                if (variable.value.isNotEmpty()) {
                                    // The key uses the trimmed environment and variable names,
                                    // matching the names later read back from the file.
                                    secretValues[secretKey(scope, name, variable.name.trim())] = variable.value
                                }
                                // value defaults to "", so the file entry for a secret carries
                                // only its name and the flag.
                                KeptVariable(name = variable.name.trim(), secret = true)
                            } else {
                                KeptVariable(name = variable.name.trim(), value = variable.value)
                            }
                        },
                    )
                },
                sendTo = kept?.sendTo,
            ),
        )
        // The result is read back from the file, so it shows what was actually stored.
        return listEnvironments(scope)
    }

    /** Where an environment sends its requests; `null` asks for the workspace-wide setting. */
    suspend fun resolveSendTo(environmentName: String?): SendTo {
        // No file means SUGGESTED, both for a named environment and for the workspace setting.
        val environments = readKeptEnvironments() ?: return SendTo.SUGGESTED
        val sendTo = if (environmentName != null) {
            environments.environments.find { it.name == environmentName }?.sendTo
        } else {
            environments.sendTo
        }
        return sendTo ?: SendTo.SUGGESTED
    }

    suspend fun setSendTo(
        environmentName: String?,
        sendTo: SendTo,
    ) {
        // Without a file this starts from a lone local environment, so setting sendTo for "local"
        // or for the workspace creates the file.
        val kept = readKeptEnvironments() ?: KeptEnvironments(listOf(KeptEnvironment(LOCAL_ENVIRONMENT)))
        // SUGGESTED is stored as no setting at all.
        val reduced = if (sendTo == SendTo.SUGGESTED) null else sendTo
        if (environmentName != null) {
            // An unknown name fails with 404 before anything is written.
            if (kept.environments.none { it.name == environmentName }) {
                throw StatusException(404, "There is no environment named $environmentName.")
            }
            writeEnvironments(
                kept.copy(
                    environments = kept.environments.map {
                        if (it.name == environmentName) {
                            it.copy(sendTo = reduced)
                        } else {
                            it
                        }
                    },
                ),
            )
        } else {
            writeEnvironments(kept.copy(sendTo = reduced))
        }
    }

    private suspend fun writeEnvironments(environments: KeptEnvironments) {
        // The trailing newline is part of the text compared with the stored file, so a rewrite
        // with equal content is skipped.
        val text = Json.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(environments) + "\n"
        try {
            // Any failure of this read, not only a missing file, leads to createFile.
            val existing = runCatching { client.readFile(ENVIRONMENTS_FILE) }.getOrNull()
            when {
                existing == null -> client.createFile(ENVIRONMENTS_FILE, text, Author.USER)
                // The version of the read file is passed along with the new text.
                existing.text != text -> client.saveFile(ENVIRONMENTS_FILE, text, existing.version)
                else -> Unit
            }
        } catch (error: FileApiException) {
            // The file API's error code is kept in the StatusException, with the message prefixed.
            throw StatusException(error.code, "Couldn't save the environments: ${error.message}")
        }
    }

    /**
     * The values to send with, and the names to treat as secret: the file's secrets, whether or
     * not a value is held here, and every name that looks sensitive.
     */
    suspend fun loadSecrets(
        scope: String,
        environmentName: String?,
    ): Pair<Map<String, String>, Set<String>> {
        // Without an environment there are no values and no secret names; overrides kept under
        // NO_ENVIRONMENT are not returned here.
        if (environmentName == null) return emptyMap<String, String>() to emptySet()
        // Without a file, only the local environment can be found.
        val environments = readKeptEnvironments() ?: KeptEnvironments(listOf(readLocalEnvironment()))
        val environment = environments.environments.find { it.name == environmentName }
            ?: throw StatusException(404, "There is no environment named $environmentName.")
        val values = mutableMapOf<String, String>()
        val secretNames = mutableSetOf<String>()
        for (variable in environment.variables) {
            if (variable.secret) {
                secretNames.add(variable.name)
                // A secret with no held value is left out of the values but still counted as a
                // secret name.
                secretValues[secretKey(scope, environmentName, variable.name)]?.let {
                    values[variable.name] = it
                }
            } else {
                values[variable.name] = variable.value
            }
        }
        // Values handed in through putSecrets win over the file's.
        values.putAll(secretsOf(scope, environmentName))
        // Names come from both the file and the values map, so an override with a sensitive name
        // such as a token is also reported as secret.
        secretNames.addAll(
            (environment.variables.map { it.name } + values.keys)
                .filter { CollectionRedactor.isSensitiveName(it) },
        )
        return values to secretNames
    }

    /** Keeps values for an environment in memory; a `null` environment is keyed under [NO_ENVIRONMENT]. */
    fun putSecrets(
        scope: String,
        environmentName: String?,
        secrets: Map<String, String>,
    ) {
        for ((name, value) in secrets) {
            // Putting the same name again replaces the earlier value.
            overrideValues[secretKey(scope, environmentName ?: NO_ENVIRONMENT, name)] = value
        }
    }

    /** Forgets every value [putSecrets] kept for the environment. */
    fun removeSecrets(
        scope: String,
        environmentName: String?,
    ) {
        val prefix = secretKey(scope, environmentName ?: NO_ENVIRONMENT, "")
        overrideValues.keys.removeIf { it.startsWith(prefix) }
    }

    /**
     * Gives back the overrides of one environment, keyed by variable name alone after the prefix
     * is cut off.
     */
    fun secretsOf(
        scope: String,
        environmentName: String?,
    ): Map<String, String> {
        val prefix = secretKey(scope, environmentName ?: NO_ENVIRONMENT, "")
        return overrideValues
            .entries
            .filter { it.key.startsWith(prefix) }
            .associate { (key, value) -> key.removePrefix(prefix) to value }
    }

    /**
     * Secrets are handed out with an empty value; only overrides get a preview, masked when secret
     * or sensitive, and overrides with no matching file variable are appended as extra non-secret
     * variables.
     */
    private fun toApiEnvironment(
        scope: String,
        environment: KeptEnvironment,
    ): ApiEnvironment {
        val overrides = secretsOf(scope, environment.name)
        return ApiEnvironment(
            name = environment.name,
            variables =
                environment.variables.map { variable ->
                    EnvironmentVariable(
                        name = variable.name,
                        value = if (variable.secret) "" else variable.value,
                        secret = variable.secret,
                        hasValue =
                            if (variable.secret) {
                                // hasValue for a secret looks only at values kept by
                                // saveEnvironments, not at overrides.
                                secretValues.containsKey(secretKey(scope, environment.name, variable.name))
                            } else {
                                variable.value.isNotEmpty()
                            },
                        preview = overrides[variable.name]?.let { maskValue(variable.name, variable.secret, it) },
                    )
                } +
                    overrides
                        .filterKeys { name -> environment.variables.none { it.name == name } }
                        .map { (name, value) ->
                            EnvironmentVariable(name = name, hasValue = true, preview = maskValue(name, false, value))
                        },
        )
    }

    suspend fun getBaseUrl(): String? = localBaseUrl()

    /**
     * When localBaseUrl returns null, the local environment has no variables.
     */
    private suspend fun readLocalEnvironment(): KeptEnvironment =
        KeptEnvironment(
            name = LOCAL_ENVIRONMENT,
            variables =
                listOfNotNull(
                    localBaseUrl()?.let { KeptVariable("baseUrl", it) },
                ),
        )

    /**
     * A 404 means there is no file and gives null; any other read error becomes a StatusException
     * with the same code.
     */
    private suspend fun readKeptEnvironments(): KeptEnvironments? {
        val text =
            try {
                client.readFile(ENVIRONMENTS_FILE).text
            } catch (error: FileApiException) {
                if (error.code == 404) {
                    return null
                } else {
                    throw StatusException(error.code, "Couldn't read $ENVIRONMENTS_FILE: ${error.message}")
                }
            }
        return try {
            Json.mapper.readValue(text, KeptEnvironments::class.java)
        } catch (error: Exception) {
            // Only the first line of the parser message is kept, so the 422 message stays to one
            // line.
            val reason = error.message?.lineSequence()?.firstOrNull()
            throw StatusException(
                422,
                "$ENVIRONMENTS_FILE is not environments as this app writes them: $reason",
            )
        }
    }

    /** What the environments file holds: a secret variable is kept by name only. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    data class KeptEnvironments(
        val environments: List<KeptEnvironment> = emptyList(),
        val sendTo: SendTo? = null,
    )

    /**
     * NON_NULL leaves sendTo out of the file when unset.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    data class KeptEnvironment(
        val name: String,
        val variables: List<KeptVariable> = emptyList(),
        val sendTo: SendTo? = null,
    )

    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    data class KeptVariable(
        val name: String,
        val value: String = "",
        val secret: Boolean = false,
    )

    /**
     * NUL separators keep the parts apart, so scope "a" with environment "bc" gives a different
     * key from scope "ab" with environment "c".
     */
    private fun secretKey(
        scope: String,
        environmentName: String,
        key: String,
    ) = "$scope\u0000$environmentName\u0000$key"

    /**
     * A value is shown as "•••" when the variable is secret or its name looks sensitive; otherwise
     * it is shown as is.
     */
    private fun maskValue(
        name: String,
        secret: Boolean,
        value: String,
    ): String = if (secret || CollectionRedactor.isSensitiveName(name)) "•••" else value

    companion object {
        /**
         * Path of the environments file, read and written through FileClient.
         */
        private const val ENVIRONMENTS_FILE = "api/requests/environments.json"

        /** The environment used when the workspace has no environments file. */
        private const val LOCAL_ENVIRONMENT = "local"

        /** What environment-less secrets are keyed under: not a name any environment can take. */
        private const val NO_ENVIRONMENT = "\u0001none"
    }
}
