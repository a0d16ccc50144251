/*
 * Recognizes UUID-shaped file names and pulls a replacement name out of a download URL's
 * content-disposition query parameter. A candidate name is kept only when it is a bare, valid,
 * non-generated leaf name.
 */
package com.beltavik.enhance.abdm

import android.net.Uri
import ir.amirab.downloader.connection.response.headers.extractFileNameFromContentDisposition
import ir.amirab.util.FileNameValidator
import java.io.File

object DownloadName {
    private val generated = Regex(
        "(?i)^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}(?:_\\d+)?$"
    )

    /**
     * Only the last path segment is tested, so "a/b/<uuid>_2" also matches.
     */
    fun isGenerated(name: String): Boolean {
        val leaf = File(name).name
        return generated.matches(leaf)
    }

    fun fromUrl(url: String): String? = runCatching {
        val uri = Uri.parse(url)
        val disposition = uri.getQueryParameter("response-content-disposition")
            ?: uri.getQueryParameter("rscd")
        (disposition?.let { extractFileNameFromContentDisposition(it) })?.takeIf { candidate ->
            candidate == File(candidate).name &&
                FileNameValidator.isValidFileName(candidate) &&
                !isGenerated(candidate)
        }
    }.getOrNull()
}
