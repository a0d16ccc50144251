package com.beltavik.enhance.xposed

import android.database.Cursor
import com.beltavik.enhance.abdm.DownloadName
import io.github.libxposed.api.XposedInterface
import java.lang.reflect.Field
import java.lang.reflect.Method

internal object LocalNameHooks {

    fun install(api: XposedInterface, cl: ClassLoader) {
        // Split across two try blocks so a failure in one doesn't skip the
        // other — the cursor name hook and display name fallback are independent.
        try {
            hookLocalFileNameRead(api, cl)
        } catch (t: Throwable) {
            Trace.log("local name hook FAIL: $t")
        }
        try {
            hookDisplayName(api, cl)
        } catch (t: Throwable) {
            Trace.log("display name hook FAIL: $t")
        }
        Trace.log("LocalNameHooks installed")
    }

    // Fallback hook: when the host's own resolver returns an empty name, supply
    // one from the cursor's hint column.
    private fun hookLocalFileNameRead(api: XposedInterface, cl: ClassLoader) {
        val methods = HostResolvers.cursorNameMethods(cl)
        if (methods.isEmpty()) {
            Trace.log("local name: no cursor name method resolved")
            return
        }
        methods.forEach { m ->
            api.hook(m).intercept { chain ->
                // The cursor is either the first or the second argument.
                val cursor = (chain.getArg(0) as? Cursor)
                    ?: (chain.getArg(1) as? Cursor)
                // A throwing host method is treated like an empty result. The exception is
                // swallowed and the hint fallback still applies.
                val original = runCatching { chain.proceed() }.getOrNull() as? String
                if (!original.isNullOrEmpty()) return@intercept original

                val hinted = cursor?.let(::hintFileName)
                Trace.log("local name fallback hint=$hinted (${m.declaringClass.simpleName}.${m.name})")
                // With no hint, the host's own null or empty value is returned.
                hinted ?: original
            }
            Trace.log("local name hook installed (${m.declaringClass.name}.${m.name})")
        }
    }

    // Fixes blank/generated names by writing a URL-derived or path-derived name
    // into the model's own file-name field.
    private fun hookDisplayName(api: XposedInterface, cl: ClassLoader) {
        val model = HostResolvers.taskModel(cl)
        if (model == null) { Trace.log("display name: task model not resolved"); return }
        // Captured for the closure. If any field or the method cannot be
        // resolved, the hook is not installed.
        val savePathField = HostResolvers.modelField(model, "i", String::class.java) ?: return
        val nameField = HostResolvers.modelField(model, "c", String::class.java) ?: return
        val urlField = HostResolvers.modelField(model, "o", String::class.java) ?: return
        val getDisplayName = HostResolvers.taskDisplayNameMethod(model) ?: return
        api.hook(getDisplayName).intercept { chain ->
            val thisObj = chain.thisObject
            // Capture original filename before host modifies it
            val originalFileName = (nameField.get(thisObj) as? String)
            val originalSavePath = (savePathField.get(thisObj) as? String)

            // ret is returned unchanged. Writes to the name field only show up on later reads, not
            // in this call's return value.
            val ret = chain.proceed()

            // Read once here. The blank check below uses this value, so a URL-derived name is
            // never overwritten by the path fallback.
            val currentFileName = nameField.get(thisObj) as? String
            val url = urlField.get(thisObj) as? String
            // Only replace obviously generated names; leave real names untouched.
            if (!currentFileName.isNullOrBlank() &&
                DownloadName.isGenerated(currentFileName) && url != null
            ) {
                DownloadName.fromUrl(url)?.let { derived ->
                    nameField.set(thisObj, derived)
                }
            }

            // If name is still blank/null after host proceed, override with actual filename
            if (currentFileName.isNullOrBlank()) {
                // Try to extract filename from savePath
                val fromPath = originalSavePath?.substringAfterLast('/')?.takeIf { it.isNotBlank() }
                    ?: originalFileName?.takeIf { it.isNotBlank() }

                // "/sdcard/Download/a.zip" gives "a.zip". A path ending in '/' is blank there and
                // falls back to the pre-call name.
                if (fromPath != null) {
                    nameField.set(thisObj, fromPath)
                }
            }

            ret
        }
        Trace.log("display name hook installed (${model.name}.${getDisplayName.name})")
    }

    /** Reads the file name from the cursor's hint column. */
    private fun hintFileName(cursor: Cursor): String? = try {
        // A missing column (-1), a blank value or a trailing '/' gives null. "/x/y/a.bin" gives
        // "a.bin".
        cursor.getColumnIndex("hint")
            .takeIf { it >= 0 }
            ?.let(cursor::getString)
            ?.takeIf(String::isNotBlank)
            ?.substringAfterLast('/')
            ?.takeIf(String::isNotBlank)
    } catch (_: Throwable) {
        null
    }
}
