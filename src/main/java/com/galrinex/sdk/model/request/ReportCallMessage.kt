/*
 * Report-call request holding a token; its type is always SIG_REPORT_CALL.
 */
package com.galrinex.sdk.model.request

class ReportCallMessage(
    val reportCallToken: String
) {
    val type: String = SIG_REPORT_CALL
}
