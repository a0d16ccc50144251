// Replacement for the ABDM downloader (not served by any registry): Content-Disposition file name parsing.
package ir.amirab.downloader.connection.response.headers

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset

private val PARAMETER = Regex("""(?i)(?:^|;)\s*(filename\*?)\s*=\s*(?:"((?:[^"\\]|\\.)*)"|([^;]*))""")

/**
 * The file name of a Content-Disposition value: `filename*=charset''percent-encoded` is preferred
 * over `filename="quoted"` or `filename=bare`. Null when neither gives a non-blank name.
 */
fun extractFileNameFromContentDisposition(contentDisposition: String): String? {
    var plain: String? = null
    for (match in PARAMETER.findAll(contentDisposition)) {
        val quoted = match.groups[2]?.value
        val value = quoted?.replace(Regex("""\\(.)"""), "$1") ?: match.groupValues[3].trim()
        if (match.groupValues[1].endsWith("*")) {
            decodeExtended(value)?.takeIf { it.isNotBlank() }?.let { return it }
        } else if (plain == null && value.isNotBlank()) {
            plain = value
        }
    }
    return plain
}

/** Decodes an RFC 5987 value `charset'language'text`; a value without quotes is taken as UTF-8. */
private fun decodeExtended(value: String): String? = runCatching {
    val pieces = value.split('\'', limit = 3)
    val charset = if (pieces.size == 3 && pieces[0].isNotBlank()) Charset.forName(pieces[0]) else Charsets.UTF_8
    val text = if (pieces.size == 3) pieces[2] else value
    val bytes = ByteArrayOutputStream()
    var i = 0
    while (i < text.length) {
        if (text[i] == '%' && i + 2 < text.length) {
            bytes.write(text.substring(i + 1, i + 3).toInt(16))
            i += 3
        } else {
            bytes.write(text[i].toString().toByteArray(charset))
            i++
        }
    }
    bytes.toString(charset)
}.getOrNull()
