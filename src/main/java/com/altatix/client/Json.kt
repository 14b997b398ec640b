package com.altatix.client

import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.KotlinModule

// The one JSON mapper: Kotlin data classes read back with their constructor defaults.
object Json {
    val mapper: JsonMapper = JsonMapper.builder().addModule(KotlinModule.Builder().build()).build()
}
