package net.ralvono.airaudio.app

/**
 * The banner to show, or null. Either an update (newer version published) or a
 * notice (announcement, optionally version-capped). [url] is a sanitized https://
 * link or null.
 */
data class UpdateBanner(val isUpdate: Boolean, val text: String, val url: String?)
