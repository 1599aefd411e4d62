package com.galrinex.sdk.model.response

/* Server response about ice servers */
class IceServerResponse(val url: String) {
    /**
     * Both start null and stay mutable; only url is required at construction.
     */
    var credential: String? = null
    var username: String? = null
}
