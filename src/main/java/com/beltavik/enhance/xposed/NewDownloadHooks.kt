/*
 * Hooks two activities of the system download UI so that an incoming download link opens a custom
 * confirm dialog. The dialog lets the user edit the URL and file name, and confirming enqueues the
 * download directly through the platform download manager. install registers both hooks, and each
 * path reaches showConfirmDialog. That method builds the dialog by reflection, starts a background
 * HEAD request that fills in the size and a server-given name, and passes the final values to
 * onConfirm and directEnqueue. The shown map is shared by the browser hook and the dialog's
 * dismiss listener so each activity gets one dialog at a time, and the activity is finished by the
 * dialog's buttons or by cancellation, not by the hooks.
 */
package com.beltavik.enhance.xposed

import android.app.Activity
import android.app.Dialog
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.beltavik.enhance.abdm.DownloadName

import io.github.libxposed.api.XposedInterface

import ir.amirab.downloader.connection.response.headers.extractFileNameFromContentDisposition
import ir.amirab.util.FileNameValidator

import java.io.File
import java.lang.reflect.Proxy
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import java.util.WeakHashMap

/**
 * Intercepts 3rd-party "新建下载" intents and shows a confirm dialog
 * over the stock NewDownloadTaskActivity UI.
 *
 * Also handles BrowserDownloadActivity:
 *   1. transparentize the Activity in onCreate so it doesn't visibly flash
 *   2. once per instance, show the confirm dialog on top of the transparent Activity
 *   3. cancel / confirm → finish the Activity
 */
object NewDownloadHooks {

    private const val ACTIVITY =
        "com.android.providers.downloads.ui.activity.NewDownloadTaskActivity"
    private const val BROWSER_ACTIVITY =
        "com.android.providers.downloads.ui.activity.BrowserDownloadActivity"
    private const val UI_PKG = "com.android.providers.downloads.ui"

    // Re-entrance guard for BrowserDownloadActivity onNewIntent (WeakHashMap so
    // finished Activities auto-evict). Key = Activity instance, value = whatever.
    private val shown: MutableMap<Activity, Boolean> =
        Collections.synchronizedMap(WeakHashMap())

    /**
     * Each hook is tried separately, so a missing class or method in one activity still lets the
     * other hook install; a failure is only logged.
     */
    fun install(api: XposedInterface, cl: ClassLoader) {
        api.runCatching { hookNewDownloadActivity(this, cl) }
            .onFailure { Trace.log("new download activity hook FAIL: $it") }
        api.runCatching { hookBrowserDownloadActivity(this, cl) }
            .onFailure { Trace.log("browser download activity hook FAIL: $it") }
        Trace.log("NewDownloadHooks installed (3rd-party → confirm dialog)")
    }

    // ---- NewDownloadTaskActivity (3rd-party explicit intent path) ----
    private fun hookNewDownloadActivity(api: XposedInterface, cl: ClassLoader) {
        // The class is loaded without initializing it, and only an onCreate declared on that class
        // itself is found; otherwise NoSuchMethodException reaches install's failure log.
        val m = Class.forName(ACTIVITY, false, cl).getDeclaredMethod("onCreate", Bundle::class.java)
        m.isAccessible = true
        api.hook(m).intercept { chain ->
            val act = chain.thisObject as Activity
            val intent = act.intent
            val url = extractUrl(intent)
            // Intercepts only when a URL was found and the intent either has the from_browser
            // extra or carries data; a link found only in EXTRA_TEXT with neither goes down the
            // stock path untouched.
            if (url != null && (intent.hasExtra("from_browser") || intent.data != null)) {
                Trace.log("3rd-party new download intercepted url=$url")
                // The stock onCreate runs first, with its required super call; the dialog then
                // opens over the stock page, which stays if the dialog fails.
                chain.proceed()
                // runOnUiThread runs the block at once when already on the main thread; if the
                // dialog fails, it is logged and the stock page stays visible.
                act.runOnUiThread {
                    act.runCatching {
                        showConfirmDialog(act, cl, url)
                        // No finish here — the dialog's confirm/cancel will finish it.
                    }.onFailure {
                        Trace.log("3rd-party dialog FAIL: $it")
                    }
                }
                // Null is returned because the original onCreate has already run through proceed
                // above.
                null
            } else {
                chain.proceed()
                null
            }
        }
        Trace.log("new download activity hook installed (NewDownloadTaskActivity.onCreate)")
    }

    // ---- BrowserDownloadActivity ----
    //
    // Two fixes:
    //   1. onCreate: setBackgroundDrawableResource(transparent) + overridePendingTransition
    //      (suppresses the default enter/exit animation) so the Activity stays
    //      visually invisible.
    //   2. onNewIntent: show our dialog on top of the transparent Activity; on
    //      confirm or cancel, finish() so the Activity leaves the stack cleanly.
    private fun hookBrowserDownloadActivity(api: XposedInterface, cl: ClassLoader) {
        val c = Class.forName(BROWSER_ACTIVITY, false, cl)

        // Hook onCreate: transparentize on the very first launch.
        val onCreate = c.getDeclaredMethod("onCreate", Bundle::class.java)
        onCreate.isAccessible = true
        // proceed comes first so the window and content view exist before they are changed; this
        // hook only hides the activity and shows no dialog.
        api.hook(onCreate).intercept { chain ->
            // Run the original onCreate first.
            chain.proceed()
            val act = chain.thisObject as Activity
            // All three steps share one runCatching, so an exception partway leaves the later
            // steps undone and is only logged.
            act.runCatching {
                // Transparentize the window background — eliminates the white flash.
                window?.setBackgroundDrawableResource(android.R.color.transparent)
                // Disable pending transition animation (both enter and exit).
                overridePendingTransition(0, 0)
                // Remove stock views from the content view to prevent them from
                // rendering under our dialog.
                val content = findViewById<View>(android.R.id.content)
                (content as? ViewGroup)?.removeAllViews()
                Trace.log("browser onCreate transparentized")
            }.onFailure {
                Trace.log("browser onCreate transparentize FAIL: $it")
            }
            null
        }

        // Hook onNewIntent: show our dialog; confirm / cancel finish() the Activity.
        val onNewIntent = c.getDeclaredMethod("onNewIntent", Intent::class.java)
        onNewIntent.isAccessible = true
        api.hook(onNewIntent).intercept { chain ->
            val act = chain.thisObject as Activity
            // args[0] is the new intent; a null or non-Intent argument yields a null action and
            // URL, which routes to the stock branch.
            val intent = chain.args[0] as? Intent
            val action = intent?.action
            val url = intent?.dataString
            // Only intercept the ACTION_VIEW path that carries a real URL;
            // everything else falls back to the stock path.
            if (action == Intent.ACTION_VIEW && !url.isNullOrBlank()) {
                // Re-entrance guard: a dialog is already shown for this Activity.
                synchronized(shown) {
                    // The check and the insert share one lock because the synchronized map alone
                    // guards only single calls. A second VIEW intent that arrives while the dialog
                    // is open is dropped, and its original onNewIntent is skipped as well.
                    if (act in shown) {
                        Trace.log("browser onNewIntent re-entrant, skip url=$url")
                        return@intercept null // skip the original onNewIntent
                    }
                    // The entry is removed by the dialog's dismiss listener, when the Activity is
                    // garbage-collected, or when showConfirmDialog fails.
                    shown[act] = true
                }
                Trace.log("3rd-party browser download intercepted url=$url")
                act.runOnUiThread {
                    act.runCatching {
                        showConfirmDialog(act, cl, url)
                        // No finish here — the dialog's confirm/cancel will finish it.
                    }.onFailure {
                        Trace.log("browser 3rd-party dialog FAIL: $it")
                        synchronized(shown) { shown.remove(act) }
                        // On a dialog failure the guard entry is cleared and the stock onNewIntent
                        // is run afterwards via proceed, from inside the UI-thread block, so the
                        // intent still gets handled.
                        act.runCatching { chain.proceed() }
                    }
                }
                // No proceed on this branch, so the stock handling does not run while our dialog
                // owns the intent.
                null // skip original onNewIntent's stock handling
            } else {
                chain.proceed()
                null
            }
        }
        Trace.log("browser download activity hook installed (BrowserDownloadActivity.onCreate + onNewIntent)")
    }

    /** Extract url from intent.data or Intent.EXTRA_TEXT. */
    private fun extractUrl(intent: Intent?): String? {
        // A null intent gives null; otherwise the data URI wins over EXTRA_TEXT, and blank values
        // count as absent.
        if (intent == null) return null
        val fromData = intent.dataString
        if (!fromData.isNullOrBlank()) return fromData
        // A failing extra read is turned into null instead of throwing.
        val fromExtra = intent.runCatching {
            getStringExtra(Intent.EXTRA_TEXT)
        }.getOrNull()
        return if (!fromExtra.isNullOrBlank()) fromExtra else null
    }

    // ---- shared confirm dialog ----

    private fun showConfirmDialog(act: Activity, cl: ClassLoader, url: String) {
        // The dialog builder class is resolved from the hooked app's class loader and driven
        // entirely by reflection.
        val builderCls = Class.forName("miuix.appcompat.app.AlertDialog\$Builder", false, cl)
        val builder = builderCls.getConstructor(Context::class.java).newInstance(act)

        // Custom layout: two EditText (urlEdit, nameEdit) + size TextView
        val root = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(act, 24), dp(act, 8), dp(act, 24), dp(act, 16))
        }

        // Both fields are made single-line; the URL field starts with the intercepted URL.
        val urlEdit = makeMiuixEditText(act, cl, url, "下载链接", true)
        root.addView(urlEdit as View, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(act, 4) })

        // guessName is kept so the size callback can tell whether the user has already changed the
        // name.
        val guessName = fileNameFromUrl(url)
        val nameEdit = makeMiuixEditText(act, cl, guessName, "文件名", true)
        root.addView(nameEdit as View, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(act, 12) })

        val sizeView = TextView(act).apply {
            text = "大小: 获取中..."
            textSize = 14f
            setTextColor(Color.parseColor("#8A000000"))
            setPadding(0, dp(act, 8), 0, 0)
        }
        root.addView(sizeView, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ))

        // The callback arrives on the worker thread, hence runOnUiThread; a size of zero or below,
        // including -1 for unknown or failed requests, shows the unknown label.
        fetchFileSize(url) { size, realFileName ->
            act.runOnUiThread {
                act.runCatching {
                    sizeView.text = if (size > 0) "大小: ${formatFileSize(size)}" else "大小: 未知"
                    val nameTv = nameEdit as EditText
                    // Only replace the name if the user hasn't edited the guess
                    if (realFileName != null && nameTv.text.toString() == guessName) {
                        nameTv.setText(realFileName)
                    }
                }
            }
        }

        val clickListenerCls = Class.forName("android.content.DialogInterface\$OnClickListener", false, cl)
        // Dynamic proxy over the OnClickListener interface loaded from cl; any call other than
        // onClick does nothing and returns null.
        val okListener = Proxy.newProxyInstance(cl, arrayOf(clickListenerCls)) { _, method, args ->
            if (method.name == "onClick") {
                // Dismissing first also triggers the dismiss listener, which frees this activity
                // in shown.
                act.runCatching { (args?.get(0) as? DialogInterface)?.dismiss() }
                val editText = Class.forName("miuix.androidbasewidget.widget.EditText", false, cl)
                // Reads the possibly edited URL; a blank trimmed value or a failed reflective read
                // both fall back to the original URL.
                val currentUrl = editText.runCatching {
                    getMethod("getText").invoke(urlEdit)?.toString()?.trim()?.takeIf { it.isNotBlank() } ?: url
                }.getOrDefault(url)
                // The fallback name comes from the edited URL, not the first guess: changing the
                // URL to ".../b.iso" and clearing the name gives "b.iso" when DownloadName.fromUrl
                // returns null.
                val currentName = fileNameFromUrl(currentUrl)
                val finalName = editText.runCatching {
                    getMethod("getText").invoke(nameEdit)?.toString()?.trim()?.takeIf { it.isNotBlank() } ?: currentName
                }.getOrDefault(currentName)
                // onConfirm finishes the activity itself, whether or not the enqueue works.
                runCatching { onConfirm(act, cl, currentUrl, finalName) }
            }
            null
        }

        val cancelListener = Proxy.newProxyInstance(cl, arrayOf(clickListenerCls)) { _, method, args ->
            if (method.name == "onClick") {
                act.runCatching { (args?.get(0) as? DialogInterface)?.dismiss() }
                // Cancel dismisses and then finishes the activity, so nothing of the hidden page
                // remains.
                act.runCatching { act.finish() }
            }
            null
        }

        builderCls.getMethod("setTitle", CharSequence::class.java).invoke(builder, "新建下载")
        builderCls.getMethod("setView", Class.forName("android.view.View", false, cl)).invoke(builder, root)
        builderCls.getMethod("setPositiveButton", CharSequence::class.java, clickListenerCls)
            .invoke(builder, "新建下载", okListener)
        builderCls.getMethod("setNegativeButton", CharSequence::class.java, clickListenerCls)
            .invoke(builder, "取消", cancelListener)
        // show returns the dialog instance, and the listeners below are attached to it after it is
        // already visible.
        val dialog = builderCls.getMethod("show").invoke(builder)
        act.runCatching {
            dialog as Dialog
            // Runs on every dismissal, whether by button or by cancel, so the activity can accept
            // a later intent.
            dialog.setOnDismissListener {
                synchronized(shown) { shown.remove(act) }
            }
            // Back or a touch outside cancels the dialog; the Activity goes with it, as with 取消.
            dialog.setOnCancelListener { act.finish() }
        }
        Trace.log("confirm dialog shown url=$url")
    }

    /** Create a miuix EditText with common config (single line / ellipsis / colors / background). */
    private fun makeMiuixEditText(
        act: Activity, cl: ClassLoader, initial: String, hint: String, singleLine: Boolean
    ): Any {
        val editText = Class.forName("miuix.androidbasewidget.widget.EditText", false, cl)
        // Built with a null AttributeSet; each optional setter sits in its own runCatching, so a
        // missing method skips only that step.
        return editText.getConstructor(Context::class.java, AttributeSet::class.java).newInstance(act, null).also { obj ->
            editText.getMethod("setText", CharSequence::class.java).invoke(obj, initial)
            editText.getMethod("setHint", CharSequence::class.java).invoke(obj, hint)
            if (singleLine) {
                editText.getMethod("setSingleLine", Boolean::class.java).invoke(obj, true)
                editText.getMethod("setMaxLines", Int::class.java).invoke(obj, 1)
                editText.runCatching {
                    val truncateAtCls = Class.forName("android.text.TextUtils\$TruncateAt", false, cl)
                    val start = truncateAtCls.getField("START").get(null)
                    // START ellipsizing keeps the end of a long URL or file name visible.
                    getMethod("setEllipsize", truncateAtCls).invoke(obj, start)
                }
                editText.runCatching {
                    val inputTypeCls = Class.forName("android.text.InputType", false, cl)
                    val typeUri = inputTypeCls.getField("TYPE_TEXT_VARIATION_URI").getInt(null)
                    val typeText = inputTypeCls.getField("TYPE_CLASS_TEXT").getInt(null)
                    // The URI variation is OR'd into the text class, and it is applied to the name
                    // field too, because both fields pass singleLine.
                    getMethod("setInputType", Int::class.java).invoke(obj, typeText or typeUri)
                }
                (obj as View).isHorizontalScrollBarEnabled = true
            }
            // setTextSize with a single float is in scaled pixels.
            editText.getMethod("setTextSize", Float::class.java).invoke(obj, 17f)
            editText.runCatching {
                val colorCls = Class.forName("android.graphics.Color", false, cl)
                val textColor = colorCls.getMethod("parseColor", String::class.java)
                    .invoke(null, "#DE000000") as Int
                val hintColor = colorCls.getMethod("parseColor", String::class.java)
                    .invoke(null, "#4D000000") as Int
                getMethod("setTextColor", Int::class.java).invoke(obj, textColor)
                getMethod("setHintTextColor", Int::class.java).invoke(obj, hintColor)
            }
            // ---- 背景深浅色适配 ----
            editText.runCatching {
                val drawableCls = Class.forName("android.graphics.drawable.Drawable", false, cl)
                // Night mode is read by masking uiMode, not by comparing the whole value.
                val isDark = (act.resources.configuration.uiMode and
                        Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
                // Fill and stroke colors are chosen by night mode; the shape is a rounded
                // rectangle with a 16dp corner and a 1dp border.
                val bgColor = if (isDark) 0x24FFFFFF else 0x0F000000
                val borderColor = if (isDark) 0x33FFFFFF else 0x1A000000
                val bg = GradientDrawable().also { drawable ->
                    drawable.shape = GradientDrawable.RECTANGLE
                    drawable.cornerRadius = dp(act, 16).toFloat()
                    drawable.setColor(bgColor)
                    drawable.setStroke(dp(act, 1), borderColor)
                }
                getMethod("setBackground", drawableCls).invoke(obj, bg)
            }.onFailure { Trace.log("edittext bg FAIL: $it") }
            // Padding is set after the background so these values are the ones that stay.
            editText.getMethod("setPadding", Int::class.java, Int::class.java, Int::class.java, Int::class.java)
                .invoke(obj, dp(act, 16), dp(act, 12), dp(act, 16), dp(act, 12))
            (obj as View).run {
                // Focusable in touch mode so a tap puts the caret in the field and brings up the
                // keyboard.
                isClickable = true
                isFocusable = true
                isFocusableInTouchMode = true
            }
        }
    }

    /** Guess a file name from the url. */
    private fun fileNameFromUrl(url: String): String {
        return runCatching {
            val name = DownloadName.fromUrl(url)
            val path = Uri.parse(url).path
            val last = (path ?: url).substringAfterLast('/').substringBefore('?')
            // Priority: the DownloadName result, then the last path segment, then the fixed
            // fallback label; any exception also yields the fallback.
            name ?: last.ifBlank { "下载文件" }
        }.getOrDefault("下载文件")
    }

    /** Fetch Content-Length / real filename via HEAD request. */
    private fun fetchFileSize(url: String, onResult: (size: Long, fileName: String?) -> Unit) {
        // The request runs on a new thread, and onResult is called exactly once on that thread.
        Thread {
            var size = -1L
            var cdFileName: String? = null
            runCatching {
                val conn = URL(url).openConnection() as HttpURLConnection
                try {
                    conn.requestMethod = "HEAD"
                    conn.connectTimeout = 5000
                    conn.readTimeout = 5000
                    // Redirects are followed, so the size and header come from the final response.
                    conn.instanceFollowRedirects = true
                    conn.connect()
                    // contentLengthLong is -1 when the length header is missing.
                    size = conn.contentLengthLong
                    cdFileName = conn.getHeaderField("Content-Disposition")?.let { cd ->
                        val name = extractFileNameFromContentDisposition(cd)
                        // Only a bare file name is accepted: "../x.apk" is rejected because
                        // File("../x.apk").name is "x.apk", which differs from the input.
                        if (name != null && name == File(name).name &&
                            FileNameValidator.isValidFileName(name)) name else null
                    }
                } finally {
                    // Released whether or not an earlier step throws.
                    conn.disconnect()
                }
            }.onFailure {
                Trace.log("fetchFileSize FAIL: $it")
            }
            // This call sits outside runCatching, so the callback still fires after a failure,
            // with -1 and null.
            onResult(size, cdFileName)
        }.start()
    }

    /**
     * Binary thresholds: 1_572_864 bytes reaches the MB branch as 1.5, giving "1.50 MB", and 1023
     * gives "1023 B"; format uses the default locale's decimal separator.
     */
    private fun formatFileSize(bytes: Long): String = when {
        bytes >= 1_073_741_824L -> "%.2f GB".format(bytes / 1_073_741_824.0)
        bytes >= 1_048_576L     -> "%.2f MB".format(bytes / 1_048_576.0)
        bytes >= 1_024L         -> "%.2f KB".format(bytes / 1_024.0)
        else                    -> "$bytes B"
    }

    private fun onConfirm(act: Activity, cl: ClassLoader, url: String, name: String) {
        act.runCatching {
            directEnqueue(act, cl, url, name)
            Trace.log("direct enqueue ok url=$url name=$name")
            // The dialog is already dismissed, so the Activity finishes after a failed enqueue too.
            act.finish()
        }.onFailure {
            // Joins the class and message of the exception and up to four of its causes, five
            // entries at most, separated by " | ".
            val sb = StringBuilder()
            var cur: Throwable? = it
            var i = 0
            while (cur != null && i < 5) {
                sb.append(cur::class.java.name).append(": ").append(cur.message).append(" | ")
                cur = cur.cause
                i++
            }
            Trace.log("onConfirm FAIL: $sb")
            // The activity is finished on failure as well, because the dialog is gone and nothing
            // else would close it.
            act.finish()
        }
    }

    private fun directEnqueue(ctx: Context, cl: ClassLoader, url: String, name: String) {
        val uriClass = Class.forName("android.net.Uri", false, cl)
        // Uri is parsed through the reflected class from cl, and the result is passed to the
        // request constructor.
        val uri = uriClass.getMethod("parse", String::class.java).invoke(null, url)

        val requestClass = Class.forName(
            "com.xiaomi.android.app.downloadmanager.MiuiDownloadManager\$Request", false, cl
        )
        val request = requestClass.getConstructor(uriClass).newInstance(uri)

        // Any exception in these required request calls propagates to onConfirm.
        requestClass.getMethod("allowScanningByMediaScanner").invoke(request)
        requestClass.getMethod("setNotificationVisibility", Int::class.java)
            .invoke(request, DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        requestClass.getMethod("setExtra", String::class.java).invoke(request, "download_from=1")
        // Title and destination are optional: a failure is logged and the enqueue still goes
        // ahead.
        runCatching {
            requestClass.getMethod("setTitle", CharSequence::class.java).invoke(request, name)
        }.onFailure { Trace.log("setTitle FAIL: $it") }
        runCatching {
            // The destination is the public Downloads directory, with the chosen name as the
            // relative file path.
            val downloads = Class.forName("android.os.Environment", false, cl)
                .getField("DIRECTORY_DOWNLOADS").get(null) as String
            requestClass.getMethod("setDestinationInExternalPublicDir", String::class.java, String::class.java)
                .invoke(request, downloads, name)
        }.onFailure {
            Trace.log("setDestination FAIL: $it")
        }

        val managerClass = Class.forName(
            "com.xiaomi.android.app.downloadmanager.MiuiDownloadManager", false, cl
        )
        // The manager is built with the application context rather than the activity, which is
        // about to finish.
        val mgr = managerClass.getConstructor(Context::class.java).newInstance(ctx.applicationContext)
        managerClass.getMethod("enqueue", requestClass).invoke(mgr, request)
    }

    private fun showPathDialog(
        act: Activity, cl: ClassLoader, title: String, current: String,
        onConfirm: (String) -> Unit
    ) {
        // The caret is placed at the end of the current value.
        val et = EditText(act).apply {
            setText(current)
            setSelection(current.length)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            setSingleLine(true)
        }
        val builderCls = Class.forName("miuix.appcompat.app.AlertDialog\$Builder", false, cl)
        val builder = builderCls.getConstructor(Context::class.java).newInstance(act)
        val clickListenerCls = Class.forName("android.content.DialogInterface\$OnClickListener", false, cl)
        val proxy = Proxy.newProxyInstance(cl, arrayOf(clickListenerCls)) { _, method, args ->
            if (method.name == "onClick") {
                val trimmed = et.text?.toString()?.trim().orEmpty()
                // Only input starting with "/" reaches onConfirm; anything else just dismisses the
                // dialog.
                if (trimmed.startsWith("/")) runCatching { onConfirm(trimmed) }
                runCatching { (args?.get(0) as? DialogInterface)?.dismiss() }
            }
            null
        }
        builderCls.getMethod("setTitle", CharSequence::class.java).invoke(builder, title)
        builderCls.getMethod("setView", Class.forName("android.view.View", false, cl)).invoke(builder, et)
        builderCls.getMethod("setPositiveButton", CharSequence::class.java, clickListenerCls)
            .invoke(builder, "确定", proxy)
        builderCls.getMethod("setNegativeButton", CharSequence::class.java, clickListenerCls)
            .invoke(builder, "取消", null)
        builderCls.getMethod("show").invoke(builder)
    }

    private fun showChoiceDialog(
        act: Activity, cl: ClassLoader, title: String, options: Array<String>, checked: Int,
        onPick: (Int) -> Unit
    ) {
        val builderCls = Class.forName("miuix.appcompat.app.AlertDialog\$Builder", false, cl)
        val builder = builderCls.getConstructor(Context::class.java).newInstance(act)
        val clickListenerCls = Class.forName("android.content.DialogInterface\$OnClickListener", false, cl)
        val proxy = Proxy.newProxyInstance(cl, arrayOf(clickListenerCls)) { _, method, args ->
            if (method.name == "onClick" && args != null) {
                // args[1] is the index of the clicked item; onPick runs first and then the dialog
                // is dismissed.
                val which = args[1] as Int
                runCatching { onPick(which) }
                runCatching { (args[0] as? DialogInterface)?.dismiss() }
            }
            null
        }
        builderCls.getMethod("setTitle", CharSequence::class.java).invoke(builder, title)
        builderCls.getMethod("setSingleChoiceItems", Array<CharSequence>::class.java, Int::class.java, clickListenerCls)
            .invoke(builder, options, checked, proxy)
        builderCls.getMethod("setNegativeButton", CharSequence::class.java, clickListenerCls)
            .invoke(builder, "取消", null)
        builderCls.getMethod("show").invoke(builder)
    }

    private fun currentDir(cl: ClassLoader): String {
        // The trimmed string from the reflective lookup is returned only when it is non-empty.
        runCatching {
            val dCls = Class.forName("T0.D", false, cl)
            dCls.getMethod("p").invoke(null)?.let { inst ->
                (dCls.getMethod("n").invoke(inst) as? String)?.trim()?.let {
                    if (it.isNotEmpty()) return it
                }
            }
        }
        // Any exception, null or blank result from the lookup ends here with this fixed path.
        return "/storage/sdcard0/Download/DLManager"
    }

    /**
     * The value is truncated, not rounded: with density 2.75, 24 gives 66.0, which becomes 66.
     */
    private fun dp(ctx: Context, v: Int): Int =
        (v * ctx.resources.displayMetrics.density).toInt()
}
