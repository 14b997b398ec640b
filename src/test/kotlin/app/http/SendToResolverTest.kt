/*
 * Tests SendToResolver. resolveTarget gives RUNNING_APP for null or "local" and ENVIRONMENT for
 * other names. resolveSendTo replaces SUGGESTED with that target and keeps an explicit choice.
 */
package app.http

import com.altatix.apiclient.SendTo
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SendToResolverTest {
    @Test
    fun `a target picks the environment or the running app, and a choice passes through`() {
        assertEquals(SendTo.RUNNING_APP, SendToResolver.resolveTarget(null))
        assertEquals(SendTo.RUNNING_APP, SendToResolver.resolveTarget("local"))
        assertEquals(SendTo.ENVIRONMENT, SendToResolver.resolveTarget("dev"))
        assertEquals(SendTo.RUNNING_APP, SendToResolver.resolveSendTo(SendTo.SUGGESTED, "local", "http://localhost:1"))
        assertEquals(SendTo.ENVIRONMENT, SendToResolver.resolveSendTo(SendTo.SUGGESTED, "dev", "http://localhost:1"))
        assertEquals(SendTo.RUNNING_APP, SendToResolver.resolveSendTo(SendTo.RUNNING_APP, "dev", "http://localhost:1"))
        // RUNNING_APP with no URL falls back to ENVIRONMENT.
        assertEquals(SendTo.ENVIRONMENT, SendToResolver.resolveSendTo(SendTo.RUNNING_APP, "local", null))
    }
}
