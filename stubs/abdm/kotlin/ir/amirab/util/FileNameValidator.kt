// Replacement for the ABDM downloader (not served by any registry): file name validation.
package ir.amirab.util

object FileNameValidator {
    private const val FORBIDDEN = "/\\\u0000:*?\"<>|"
    private const val MAX_BYTES = 255

    /** False for blank, ".", "..", names with / \ NUL : * ? " < > |, or over 255 UTF-8 bytes. */
    fun isValidFileName(name: String): Boolean =
        name.isNotBlank() &&
            name != "." && name != ".." &&
            name.none { it in FORBIDDEN } &&
            name.toByteArray(Charsets.UTF_8).size <= MAX_BYTES
}
