/*
 * Declares the three SendTo constants used by SendTarget's three SendTo fields.
 */
package com.altatix.apiclient

enum class SendTo { SUGGESTED, RUNNING_APP, ENVIRONMENT }
