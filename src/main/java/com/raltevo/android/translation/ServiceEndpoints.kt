package com.raltevo.android.translation

/**
 * The providers' real addresses are the defaults. The one setting, the system property
 * [OVERRIDE_PROPERTY] (e.g. "http://127.0.0.1:8080"), points every client at another server by
 * replacing the scheme and host and keeping the path and query.
 */
internal object ServiceEndpoints {
    const val OVERRIDE_PROPERTY = "raltevo.endpoint.override"

    fun resolve(realUrl: String): String {
        val base = System.getProperty(OVERRIDE_PROPERTY)?.trimEnd('/') ?: return realUrl
        val afterScheme = realUrl.substringAfter("://")
        return base + afterScheme.substring(afterScheme.indexOf('/').takeIf { it >= 0 } ?: afterScheme.length)
    }
}
