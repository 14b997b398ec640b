package app.http

import com.altatix.apiclient.SendTo

// Decides where a request is sent.
object SendToResolver {

    // A target other than "local" means the saved environment; no target or "local"
    // means the running app.
    fun resolveTarget(target: String?): SendTo =
        if (target != null && target != "local") SendTo.ENVIRONMENT else SendTo.RUNNING_APP

    // Without a value the environment is used; SUGGESTED follows the target; an
    // explicit choice passes through unchanged.
    fun resolveSendTo(sendTo: SendTo, target: String?, value: String?): SendTo =
        when {
            // Checked first, so a missing value picks the environment even for SUGGESTED or a
            // "local" target.
            value == null -> SendTo.ENVIRONMENT
            // For example, SUGGESTED with target "local" or null gives RUNNING_APP.
            sendTo == SendTo.SUGGESTED -> resolveTarget(target)
            else -> sendTo
        }
}
