/*
 * Adds Xposed hooks that reshape the host download manager's settings screens and connect them to
 * AbdmSettings. install() registers each hook group separately, so if one group fails to resolve
 * the others are still installed. On the main settings fragment, the engine item becomes a
 * two-value dropdown, the download-path row opens an edit dialog, and an absolute host path
 * summary is copied into AbdmSettings. On the module settings fragment, items are rebuilt after
 * onCreatePreferences, on every onStart and on onNewIntent; injected items are non-persistent and
 * save through AbdmSettings.update callbacks. Every refresh reads AbdmSettings again, and the
 * info-flow switches are pinned off.
 */
package com.beltavik.enhance.xposed

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.text.InputType
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout

import com.beltavik.enhance.abdm.AbdmSettings

import io.github.libxposed.api.XposedInterface

import java.lang.reflect.Method
import java.lang.reflect.Proxy

/**
 * Stateless singleton: all mutable state lives in AbdmSettings, the Trace flag and the host's own
 * preference objects, so every hook body re-reads what it needs.
 */
object SettingsHooks {

    private const val INFOFLOW_ACTIVITY = "com.android.providers.downloads.ui.activity.InfoFlowSettingActivity"
    /**
     * Key of the host's dual-engine switch, which setupScreen hides once the engine dropdown is in
     * place.
     */
    private const val KEY_DOUBLE_ENGINE = "double_engine_toggle"
    private const val KEY_DOWNLOAD_PATH = "download_path"
    /**
     * The dropdown reuses this key, so the next setupScreen call finds the dropdown under the same
     * key and takes the update-only branch.
     */
    private const val KEY_ENGINE_ITEM = "xunlei_usage_permission"

    // 模块设置入口：复用原版 pref_info_flow 的 key，改标题为「模块设置」
    private const val KEY_INFO_FLOW = "pref_info_flow"

    /**
     * This item is hidden but kept in the tree, because addNumberItem and addCheckBox use its
     * parent as the container for new items.
     */
    private const val KEY_PREF_INFO_SHOW = "pref_info_flow_show"
    /**
     * Reused in place as the thread-count number item.
     */
    private const val KEY_PREF_INFO_WIFI = "pref_info_flow_only_wifi_load"
    /**
     * Reused in place as the max-concurrent number item.
     */
    private const val KEY_PREF_RANK = "pref_rank_show"
    private const val VALUE_ABDM = "abdm"
    private const val VALUE_THUNDER = "thunder"
    /**
     * Labels pair by index with ENGINE_VALUES: the first label goes with VALUE_THUNDER and the
     * second with VALUE_ABDM.
     */
    private val ENGINE_ENTRIES = arrayOf("迅雷下载引擎", "AB下载引擎")
    /**
     * The dropdown listener only accepts values from this array, and AbdmSettings.enabled is true
     * exactly when VALUE_ABDM is picked.
     */
    private val ENGINE_VALUES = arrayOf(VALUE_THUNDER, VALUE_ABDM)

    /**
     * Call once with the host class loader; the hooks themselves re-read settings at call time, so
     * later setting changes need no reinstall.
     */
    fun install(api: XposedInterface, cl: ClassLoader) {
        // Runs first so the log lines below follow the saved debugLog flag; if loading fails,
        // Trace.enabled keeps its previous value.
        runCatching { Trace.enabled = AbdmSettings.load().debugLog }.onFailure { Trace.log("trace init FAIL: $it") }
        Trace.log("MODULE BUILD=20261201-resolver SettingsHooks.install begin")
        // Each group has its own runCatching, so an unresolved host class in one group cannot stop
        // the later groups from being installed.
        runCatching { hookModuleSwitchRows(api, cl) }.onFailure { Trace.log("switch row hook FAIL", it) }
        runCatching { hookSettingsScreen(api, cl) }.onFailure { Trace.log("settings screen hook FAIL: $it") }
        runCatching { hookModuleSettingsPage(api, cl) }.onFailure { Trace.log("module settings page hook FAIL: $it") }
        runCatching { killInfoFlowFeatures(api, cl) }.onFailure { Trace.log("infoflow kill FAIL: $it") }
        runCatching { hookDownloadDirPersistence(api, cl) }.onFailure { Trace.log("download dir persistence hook FAIL", it) }
        Trace.log("SettingsHooks installed")
    }

    /** AbdmSettings 中是否已设置绝对路径的下载目录。 */
    private fun hasCustomDir(): Boolean = runCatching {
        // Leading spaces are trimmed, so "  /data/x" counts as custom; an empty or relative value,
        // or a load failure, gives false and lets the host method run normally.
        AbdmSettings.load().downloadDir.trim().startsWith("/")
    }.getOrDefault(false)

    /**
     * Both hooks check hasCustomDir on each call, so turning a custom directory on or off takes
     * effect for the next host call.
     */
    private fun hookDownloadDirPersistence(api: XposedInterface, cl: ClassLoader) {
        // 已有自定义目录时，拦下宿主重置 download_path 的方法
        HostResolvers.downloadPathResetMethod(cl)?.let { m ->
            api.hook(m).intercept { chain ->
                if (hasCustomDir()) {
                    Trace.log("block host download_path reset (${m.declaringClass.simpleName}.${m.name})")
                    // Returning null without calling chain.proceed() means the host method body
                    // never runs, so the stored path stays untouched.
                    return@intercept null
                }
                // With no custom directory the host keeps its default reset behaviour.
                chain.proceed()
            }
            Trace.log("download_path reset hook installed (${m.declaringClass.name}.${m.name})")
        } ?: Trace.log("download_path reset method not resolved")
        // 同理拦下宿主写默认值的 setter
        HostResolvers.downloadPathDefaultSetter(cl)?.let { m ->
            api.hook(m).intercept { chain ->
                if (hasCustomDir()) {
                    Trace.log("block host download_path default setter (${m.declaringClass.simpleName}.${m.name})")
                    return@intercept null
                }
                // Same rule as the reset hook: skip the host setter only while a custom absolute
                // directory is saved.
                chain.proceed()
            }
            Trace.log("download_path default setter hook installed (${m.declaringClass.name}.${m.name})")
        }
    }

    /** 「动态分段」「调试日志」两行：点击整行时向复选框派发一次模拟的按下/抬起触摸。 */
    private fun hookModuleSwitchRows(api: XposedInterface, cl: ClassLoader) {
        // Resolving the holder class first means a missing host class throws here, and install's
        // runCatching logs it.
        val holderCls = HostResolvers.preferenceViewHolderClass(cl)
        val cbCls = Class.forName("androidx.preference.CheckBoxPreference", false, cl)
        val bind = cbCls.getDeclaredMethod("onBindViewHolder", holderCls).apply { isAccessible = true }
        // The hook is on CheckBoxPreference itself, so it fires for every checkbox preference
        // bound in the process; the key check below limits the effect to the two module rows.
        api.hook(bind).intercept { chain ->
            val result = chain.proceed()
            runCatching {
                val pref = chain.thisObject ?: return@runCatching
                // A preference without a key gives null, and null matches neither key.
                val key = pref.javaClass.getMethod("getKey").invoke(pref) as? String
                if (key == "pref_abdm_dynamic_part" || key == "pref_abdm_debug_log") {
                    val holder = chain.getArg<Any?>(0) ?: return@runCatching
                    // itemView is read as a public field of the view holder; a missing field
                    // throws and is logged by onFailure.
                    val itemView = holder.javaClass.getField("itemView").get(holder) as? View ?: return@runCatching
                    // 触摸落点：复选框 android.R.id.checkbox 的中心
                    val inner = itemView.findViewById<View>(android.R.id.checkbox) ?: return@runCatching
                    // A tap anywhere on the row now sends a down/up pair straight to the
                    // checkbox's onTouchEvent, so the checkbox handles it as if it had been tapped
                    // itself.
                    itemView.setOnClickListener {
                        val now = SystemClock.uptimeMillis()
                        // Coordinates are local to the checkbox view; for a 48×48 px checkbox the
                        // touch lands at (24, 24).
                        val cx = inner.width / 2f
                        val cy = inner.height / 2f
                        val down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, cx, cy, 0)
                        // The up event comes 30 ms after the down, a short gap so the pair reads
                        // as a tap rather than a long press.
                        val up = MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, cx, cy, 0)
                        try {
                            inner.onTouchEvent(down)
                            inner.onTouchEvent(up)
                        } finally { down.recycle(); up.recycle() }
                    }
                }
            }.onFailure { Trace.log("switch row bind failed", it) }
            // The host's return value passes through unchanged.
            result
        }
    }

    // ---- 原版设置页 ----

    private fun hookSettingsScreen(api: XposedInterface, cl: ClassLoader) {
        // Without the fragment class nothing on the main settings page is hooked; the module
        // settings page is handled separately.
        val fragCls = HostResolvers.settingsFragment(cl)
            ?: run { Trace.log("settings screen: fragment not resolved"); return }

        val setupMethod = HostResolvers.settingsSetupMethod(fragCls, cl)
        if (setupMethod != null) {
            // setupScreen runs after the host setup method, so the preferences it looks up already
            // exist.
            api.hook(setupMethod).intercept { chain ->
                val result = chain.proceed()
                runCatching { setupScreen(chain.thisObject, cl) }
                    .onFailure { Trace.log("settings screen setup FAIL: $it") }
                result
            }
            Trace.log("settings screen hook installed (${fragCls.name}.${setupMethod.name})")
        } else {
            Trace.log("settings screen: setup method not resolved")
        }

        // onResume：enabled 等状态可能已变，每次回到页面都刷新模块入口
        runCatching {
            // refreshModuleEntry catches its own errors, so this hook never changes the outcome of
            // the host onResume.
            HostResolvers.lifecycle(fragCls, "onResume")?.let { m ->
                api.hook(m).intercept { chain ->
                    val result = chain.proceed()
                    refreshModuleEntry(chain.thisObject, cl)
                    result
                }
                Trace.log("module entry visibility hook installed (${fragCls.simpleName}.onResume)")
            }
        }.onFailure { Trace.log("visibility hook FAIL: $it") }
    }

    /**
     * Order matters: the entry is refreshed, then the engine dropdown, the path dialog and the
     * migration each run in their own runCatching, so an earlier failure never skips a later step.
     */
    private fun setupScreen(fragment: Any?, cl: ClassLoader) {
        if (fragment == null) return
        val findPref = HostResolvers.findPreferenceMethod(cl) ?: run {
            Trace.log("setupScreen: findPreference not resolved"); return
        }
        // 每个动作独立 runCatching 隔离：任一动作抛错都不能连带咬死下面其它设置项。
        refreshModuleEntry(fragment, cl)   // 按 enabled 刷新模块入口

        // --- 下载引擎选择器（xunleix.preference.DropDownPreference）---
        runCatching {
            // Initial dropdown value: enabled=true selects VALUE_ABDM, anything else selects
            // VALUE_THUNDER.
            val selector = if (AbdmSettings.load().enabled) VALUE_ABDM else VALUE_THUNDER
            replaceWithNativeEngineDropDown(fragment, cl, KEY_ENGINE_ITEM, "下载引擎选择",
                ENGINE_ENTRIES, ENGINE_VALUES, selector) { value ->
                AbdmSettings.update { it.enabled = (value == VALUE_ABDM) }
                // Refreshing right after saving shows or hides the module entry at once, without
                // waiting for the next onResume.
                refreshModuleEntry(fragment, cl)
                Trace.log("engine picked: $value")
            }
            // 隐藏宿主「双引擎切换」开关
            runCatching { findPref.invoke(fragment, KEY_DOUBLE_ENGINE)?.let { p ->
                p.javaClass.getMethod("setVisible", Boolean::class.javaPrimitiveType).invoke(p, false) } }
                .onFailure { Trace.log("hide double_engine FAIL: $it") }
        }.onFailure { Log.w("DLM-Settings", "engine selector FAIL", it) }

        // --- 下载目录：点击入口编辑路径 ---
        runCatching { hookDownloadPathEntry(fragment, cl, findPref) }
            .onFailure { Trace.log("download_path entry hook FAIL: $it") }

        // 宿主摘要里的下载目录与 AbdmSettings 不一致时，以宿主摘要为准同步到 AbdmSettings。
        runCatching {
            // Runs on every setup call, so each visit re-checks the host summary against
            // AbdmSettings.
            val pathPref = findPref.invoke(fragment, KEY_DOWNLOAD_PATH)
            val hostSummary = runCatching {
                pathPref?.javaClass?.getMethod("getSummary")?.invoke(pathPref)?.toString()
            }.getOrNull()?.takeIf { it.startsWith("/") }
            val abdmDir = AbdmSettings.load().downloadDir.trim()
            if (hostSummary != null) {
                val n = normalize(hostSummary)
                // Both sides are normalized before comparing: host "/sdcard/Download" and saved
                // "/storage/emulated/0/Download" count as equal and nothing is written, while an
                // empty saved dir is replaced with "/storage/emulated/0/Download".
                if (n != normalize(abdmDir)) {
                    AbdmSettings.update { it.downloadDir = n }
                    Trace.log("migrated download dir: $abdmDir -> $n")
                }
            }
        }.onFailure { Trace.log("migrate download dir FAIL", it) }
    }

    /** 接管「下载目录」项的点击：弹窗编辑路径，确认后写回宿主 download_path 与 AbdmSettings。 */
    private fun hookDownloadPathEntry(fragment: Any, cl: ClassLoader, findPref: Method) {
        // If the preference or a Context is missing, no listener is installed and the host's click
        // behaviour stays.
        val pref = findPref.invoke(fragment, KEY_DOWNLOAD_PATH) ?: return
        val ctx = fragment.javaClass.getMethod("getContext").invoke(fragment) as? Context ?: return
        val clickListenerCls = HostResolvers.clickListenerClass(cl)

        // The listener interface is loaded from the host class loader at runtime, so a dynamic
        // proxy stands in for an implementation.
        val listener = Proxy.newProxyInstance(cl, arrayOf(clickListenerCls)) { proxy, m, args ->
            if (m.isClickCallback()) {
                runCatching {
                    // The activity is looked up at click time; once the fragment is detached it is
                    // null, and the click is just consumed.
                    val act = fragment.javaClass.getMethod("getActivity").invoke(fragment) as? Activity
                    if (act != null) {
                        // 预填当前摘要；不是绝对路径时用默认目录
                        val current = runCatching {
                            pref.javaClass.getMethod("getSummary").invoke(pref)?.toString()
                        }.getOrNull()?.takeIf { it.startsWith("/") } ?: "/storage/emulated/0/Download/DLManager"
                        showPathEditDialog(act, cl, "新建下载存储目录", current) { path ->
                            saveDownloadPath(ctx, cl, path)
                            // 即时刷新摘要
                            runCatching { pref.javaClass.getMethod("setSummary", CharSequence::class.java).invoke(pref, path) }
                            Trace.log("download_path updated: $path")
                        }
                    }
                }.onFailure { Trace.log("path dialog FAIL: $it") }
                // Returning true tells the preference framework the click was handled.
                true
            } else when (m.name) {
                "equals" -> args?.getOrNull(0) === proxy
                "hashCode" -> System.identityHashCode(proxy)
                "toString" -> "DLPathEntryListener"
                else -> null
            }
        }
        // This replaces any click listener the host had set on this preference.
        pref.javaClass.getMethod("setOnPreferenceClickListener", clickListenerCls).invoke(pref, listener)
    }

    /** 把 /sdcard 等别名路径统一为 /storage/emulated/0 形式。 */
    private fun normalize(path: String): String {
        // Examples: "/sdcard" gives "/storage/emulated/0"; "/sdcard/Download" gives
        // "/storage/emulated/0/Download".
        if (path == "/sdcard") return "/storage/emulated/0"
        if (path.startsWith("/sdcard/")) return "/storage/emulated/0/" + path.removePrefix("/sdcard/")
        // These aliases are rewritten only when a slash follows them, and they match anywhere in
        // the string: "/mnt/sdcard/A" gives "/storage/emulated/0/A", while a bare "/mnt/sdcard" is
        // returned as is.
        return path.replace("/storage/sdcard0/", "/storage/emulated/0/")
            .replace("/storage/self/primary/", "/storage/emulated/0/")
            .replace("/mnt/sdcard/", "/storage/emulated/0/")
    }

    /** 输入下载目录：统一成标准路径（/storage/emulated/0/...）后，
     *  写入宿主 SharedPreferences 的 download_path 与 AbdmSettings。 */
    fun saveDownloadPath(ctx: Context, cl: ClassLoader, path: String) {
        // Both stores receive the same normalized string, so the migration in setupScreen later
        // finds them equal.
        val norm = normalize(path)
        runCatching {
            // This is the default SharedPreferences file name used by the androidx preference
            // framework; apply() writes asynchronously, and a failure here is dropped without a
            // log.
            ctx.getSharedPreferences("${ctx.packageName}_preferences", Context.MODE_PRIVATE)
                .edit().putString(KEY_DOWNLOAD_PATH, norm).apply()
        }
        // The result of update is kept so the log line shows the directory actually stored, or
        // "FAIL" when update threw.
        val r = runCatching { AbdmSettings.update { it.downloadDir = norm } }
        r.onFailure { Trace.log("saveDownloadPath to abdm settings FAIL", it) }
        Trace.log("download dir set: $norm -> abdm=${r.getOrNull()?.downloadDir ?: "FAIL"}")
    }

    // ---- 模块设置页运行时重建 ----

    private fun hookModuleSettingsPage(api: XposedInterface, cl: ClassLoader) {
        // Without the module settings fragment class, none of the hooks below are installed.
        val fragCls = HostResolvers.moduleSettingsFragment(cl)
            ?: run { Trace.log("module settings page: fragment not resolved"); return }

        // onCreatePreferences：原生 XML 加载完成后，隐藏原生项并插入注入项
        HostResolvers.onCreatePreferences(fragCls)?.let { m ->
            api.hook(m).intercept { chain ->
                val result = chain.proceed()
                // Runs after the host has loaded its XML items, so the keys the rebuild looks up
                // exist.
                runCatching { rebuildModuleSettings(chain.thisObject, cl) }
                    .onFailure { Trace.log("module settings rebuild FAIL: $it") }
                result
            }
            Trace.log("module settings page hook installed (${fragCls.name}.${m.name})")
        } ?: Trace.log("module settings page: onCreatePreferences not resolved")

        // onStart：每次回到页面再重建一次，确保注入项始终存在。
        runCatching {
            // Rebuilding more than once is safe: items found by key are updated instead of added
            // again, and the hidden item is only hidden again.
            HostResolvers.lifecycle(fragCls, "onStart")?.let { m ->
                api.hook(m).intercept { chain ->
                    val result = chain.proceed()
                    runCatching { rebuildModuleSettings(chain.thisObject, cl) }
                        .onFailure { Trace.log("onStart re-apply FAIL: $it") }
                    result
                }
                Trace.log("onStart re-apply hook installed (${fragCls.simpleName}.onStart)")
            }
        }.onFailure { Trace.log("onStart hook FAIL: $it") }

        // InfoFlowSettingActivity.onCreate 之后按 dl_exp_mode 设置标题。
        runCatching {
            // initialize=false loads the activity class without running its static initializers.
            val activityCls = Class.forName(INFOFLOW_ACTIVITY, false, cl)
            val onCreate = activityCls.getDeclaredMethod("onCreate", Bundle::class.java)
            api.hook(onCreate).intercept { chain ->
                val result = chain.proceed()
                runCatching {
                    val act = chain.thisObject as Activity
                    // A missing intent or missing extra gives false, which selects the
                    // module-settings title.
                    val isExp = runCatching { act.intent?.getBooleanExtra("dl_exp_mode", false) ?: false }
                        .getOrDefault(false)
                    act.setTitle(if (isExp) "实验性功能" else "模块设置")
                    Trace.log("InfoFlowSettingActivity.onCreate: exp_mode=$isExp, title=${act.title}")
                }
                result
            }
            Trace.log("InfoFlowSettingActivity onCreate hook installed")

            // onNewIntent：Activity 复用时不会重新 onCreate，需要：(a) setIntent(intent) 更新；
            // (b) 标题按 dl_exp_mode 重置；(c) 找到已存在的模块设置 fragment 并重建。
            runCatching {
                // The hook sits on onNewIntent of this named class; a receiver that is not an
                // Activity fails the cast, and runCatching swallows the error.
                val parentCls = Class.forName("com.android.providers.downloads.ui.activity.a", false, cl)
                val onNewIntent = parentCls.getDeclaredMethod("onNewIntent", Intent::class.java)
                api.hook(onNewIntent).intercept { chain ->
                    val result = chain.proceed()
                    runCatching {
                        val act = chain.thisObject as Activity
                        // The incoming intent is read before anything else, since getIntent()
                        // still returns the old one.
                        val newIntent = chain.getArg(0) as? Intent
                        // 1) 更新 activity 的 current intent
                        if (newIntent != null) runCatching {
                            // Without setIntent, later getIntent() calls would still see the old
                            // dl_exp_mode extra.
                            act.javaClass.getMethod("setIntent", Intent::class.java).invoke(act, newIntent)
                        }
                        // 2) 重设标题
                        val isExp = runCatching { newIntent?.getBooleanExtra("dl_exp_mode", false) ?: false }
                            .getOrDefault(false)
                        act.setTitle(if (isExp) "实验性功能" else "模块设置")
                        Trace.log("InfoFlowSettingActivity.onNewIntent: exp_mode=$isExp, title=${act.title}")
                        // 3) rebuild 已存在的 fragment
                        runCatching {
                            // A null fragment manager throws at fm!!, and the surrounding
                            // runCatching catches it.
                            val fm = act.javaClass.getMethod("getSupportFragmentManager").invoke(act)
                            @Suppress("UNCHECKED_CAST")
                            val fragments = fm!!.javaClass.getMethod("getFragments").invoke(fm) as? List<Any?>
                            // The class must match exactly; a subclass of the module fragment is
                            // not rebuilt.
                            val existing = fragments?.find { it?.javaClass == fragCls }
                            if (existing != null) {
                                Trace.log("onNewIntent: found ${fragCls.name} fragment, rebuilding")
                                rebuildModuleSettings(existing, cl)
                            } else {
                                Trace.log("onNewIntent: ${fragCls.name} fragment not found (fragments=${fragments?.size ?: 0})")
                            }
                        }
                    }
                    result
                }
                Trace.log("InfoFlowSettingActivity onNewIntent hook installed (parent activity/a)")
            }.onFailure { Trace.log("InfoFlowSettingActivity onNewIntent hook FAIL: $it") }
        }.onFailure { Trace.log("InfoFlowSettingActivity hook FAIL: $it") }
    }

    /** 重建模块设置页：隐藏「下载热榜」，把两个原生项改造成数字输入项，
     *  并在分组末尾插入模块自己的设置项。 */
    private fun rebuildModuleSettings(fragment: Any?, cl: ClassLoader) {
        // Every step below looks preferences up by key, so a fragment whose items were never
        // created leaves most steps doing nothing.
        if (fragment == null) return
        val findPref = HostResolvers.findPreferenceMethod(cl) ?: run {
            Trace.log("rebuildModuleSettings: findPreference not resolved"); return
        }
        // A detached fragment (no activity) ends the rebuild before any item is touched.
        runCatching {
            fragment.javaClass.getMethod("getActivity").invoke(fragment) as? Activity
        }.getOrNull() ?: return
        // Loaded once, so every item below starts from the same snapshot; later saves go through
        // update and are not reflected in s.
        val s = AbdmSettings.load()

        // 「下载热榜」(pref_info_flow_show)：隐藏（不 remove）
        runCatching { findPref.invoke(fragment, KEY_PREF_INFO_SHOW)?.let { p ->
            p.javaClass.getMethod("setVisible", Boolean::class.javaPrimitiveType).invoke(p, false) } }
            .onFailure { Trace.log("hide info_show FAIL: $it") }

        // Valid range 1–256, so toInt() cannot overflow.
        setupNumberItem(fragment, cl, KEY_PREF_INFO_WIFI, "下载线程数",
            s.threads.toLong(), 1, 256, "线程") { v ->
            AbdmSettings.update { it.threads = v.toInt() }
        }
        // The maximum is Int.MAX_VALUE, so toInt() keeps the value exactly; 0 means no limit.
        setupNumberItem(fragment, cl, KEY_PREF_RANK, "最大并发下载数",
            s.maxConcurrent.toLong(), 0, Int.MAX_VALUE.toLong(), "个（0 为不限）") { v ->
            AbdmSettings.update { it.maxConcurrent = v.toInt() }
        }
        addCheckBox(fragment, cl, "pref_abdm_dynamic_part", "动态分段",
            "按剩余大小自动拆分 / 合并分段", s.dynamicPart) { v ->
            AbdmSettings.update { it.dynamicPart = v }
        }
        // Valid range 1–2097152 KiB, which is 2 GiB.
        addNumberItem(fragment, cl, "pref_abdm_min_part", "最小分段大小",
            s.minPartKb.toLong(), 1, 2097152, "KiB") { v ->
            AbdmSettings.update { it.minPartKb = v.toInt() }
        }
        // The limit is stored as a Long with no conversion, unlike the Int-backed items.
        addNumberItem(fragment, cl, "pref_abdm_speed_limit", "全局限速",
            s.speedLimitMbps, 0, 8796093022207L, "MiB/s（0 为不限）") { v ->
            AbdmSettings.update { it.speedLimitMbps = v }
        }
        addNumberItem(fragment, cl, "pref_abdm_retry", "失败重试次数",
            s.retry.toLong(), 0, 1024, "次") { v ->
            AbdmSettings.update { it.retry = v.toInt() }
        }
        // Trace.enabled changes before the save, so logging switches at once even if update
        // throws; the throw is then swallowed by the checkbox listener.
        addCheckBox(fragment, cl, "pref_abdm_debug_log", "调试日志",
            "写入新建下载存储目录下的 beltavik_enhance.log", s.debugLog) { v ->
            Trace.enabled = v
            AbdmSettings.update { it.debugLog = v }
        }
    }

    // ---- Item 操作工具 ----

    /** 把已有的 preference 改造成数字输入项，点击弹窗编辑，回调保存。
     *  minV/maxV 为校验范围。摘要显示「当前值 unit」，弹窗内带取消/确定。 */
    private fun setupNumberItem(fragment: Any, cl: ClassLoader, key: String, title: String,
                                initialValue: Long, minV: Long, maxV: Long, unit: String,
                                onChange: (Long) -> Unit) {
        // runCatching is inline, so "return" inside it leaves setupNumberItem: a missing resolver
        // or preference silently does nothing.
        runCatching {
            val findPref = HostResolvers.findPreferenceMethod(cl) ?: return
            val pref = findPref.invoke(fragment, key) ?: return
            bindNumberItem(pref, fragment, cl, title, initialValue, minV, maxV, unit, onChange)
        }.onFailure { Trace.log("number preference failed: $key", it) }
    }

    /** 找到或新建一个数字输入项（新建时插入分组末尾），再调 bindNumberItem 绑事件。 */
    private fun addNumberItem(fragment: Any, cl: ClassLoader, key: String, title: String,
                               initialValue: Long, minV: Long, maxV: Long, unit: String,
                               onChange: (Long) -> Unit) {
        // A preference already found by key is reused, so repeated rebuilds only re-bind it and
        // never add a copy.
        runCatching {
            val findPref = HostResolvers.findPreferenceMethod(cl) ?: return
            // 复用 pref_info_flow_show 所在的分组容器，找不到就放弃。
            val infoShowPref = findPref.invoke(fragment, KEY_PREF_INFO_SHOW) ?: return
            val prefCategory = infoShowPref.javaClass.getMethod("getParent").invoke(infoShowPref) ?: return
            val prefCls = HostResolvers.preferenceClass(cl)
            // A new preference borrows the Context of the hidden item, so it lives in the same
            // group context.
            val pref = findPref.invoke(fragment, key)
                ?: prefCls.getConstructor(Context::class.java)
                    .newInstance(infoShowPref.javaClass.getMethod("getContext").invoke(infoShowPref)).also {
                        it.javaClass.getMethod("setKey", String::class.java).invoke(it, key)
                        it.javaClass.getMethod("setPersistent", Boolean::class.javaPrimitiveType)
                            .invoke(it, false)
                        // The new preference is passed to the parent group's method b together
                        // with the resolved preference class.
                        prefCategory.javaClass.getMethod("b", prefCls).invoke(prefCategory, it)
                    }
            bindNumberItem(pref, fragment, cl, title, initialValue, minV, maxV, unit, onChange)
        }.onFailure { Trace.log("add number preference failed: $key", it) }
    }

    /** 把数字输入项绑到 pref 上：关掉控件布局、setTitle、摘要即时显示 `值 unit`，
     *  点击弹窗编辑（校验 min~max，确定后回调保存）。 */
    private fun bindNumberItem(pref: Any, fragment: Any, cl: ClassLoader, title: String,
                                initialValue: Long, minV: Long, maxV: Long, unit: String,
                                onChange: (Long) -> Unit) {
        // 数字输入项不需要开关/箭头等控件：widgetLayoutResource=0，框架不为它 inflate 控件布局
        runCatching { pref.javaClass.getMethod("setWidgetLayoutResource", Int::class.javaPrimitiveType).invoke(pref, 0) }
        // The value is never written to SharedPreferences; onChange is the only place it is saved.
        runCatching { pref.javaClass.getMethod("setPersistent", Boolean::class.javaPrimitiveType).invoke(pref, false) }
        // Unlike the other setup calls, setTitle is not wrapped, so a failure here ends the bind
        // before a listener is set, and the caller logs it.
        pref.javaClass.getMethod("setTitle", CharSequence::class.java).invoke(pref, title)
        // A one-element array lets the click handler and the summary share a value that changes
        // between dialogs; it is updated only after onChange succeeds.
        val current = longArrayOf(initialValue)
        // The summary is "value unit", so 8 threads shows as "8 线程".
        setNumberSummary(pref, current, unit)

        val clickListenerCls = HostResolvers.clickListenerClass(cl)
        val listener = Proxy.newProxyInstance(cl, arrayOf(clickListenerCls)) { proxy, m, args ->
            if (m.isClickCallback()) {
                val act = fragment.javaClass.getMethod("getActivity").invoke(fragment) as? Activity
                // Without an activity no dialog can be shown, but the click is still reported as
                // handled.
                if (act == null) return@newProxyInstance true
                val input = EditText(act).apply {
                    // A plain number input has no minus key; the range check below still validates
                    // whatever text arrives.
                    inputType = InputType.TYPE_CLASS_NUMBER
                    setText(current[0].toString())
                    // Selecting all makes the first keystroke replace the old value.
                    selectAll()
                }
                val container = FrameLayout(act).apply {
                    // 24 dp horizontal padding; at density 2.75 this is 66 px.
                    val h = (24 * resources.displayMetrics.density).toInt()
                    setPadding(h, 0, h, 0)
                    addView(input)
                }
                // The host's dialog builder is loaded by name and called by reflection.
                val builderCls = Class.forName("miuix.appcompat.app.AlertDialog\$Builder", false, cl)
                val builder = builderCls.getConstructor(Context::class.java).newInstance(act)
                builderCls.getMethod("setTitle", CharSequence::class.java).invoke(builder, title)
                builderCls.getMethod("setMessage", CharSequence::class.java)
                    .invoke(builder, "范围：${minV}～${maxV} $unit")
                builderCls.getMethod("setView", View::class.java).invoke(builder, container)
                // Both buttons are given null listeners; the positive button's real handler is
                // attached in the onShow listener below.
                builderCls.getMethod("setNegativeButton", CharSequence::class.java,
                    DialogInterface.OnClickListener::class.java)
                    .invoke(builder, "取消", null)
                builderCls.getMethod("setPositiveButton", CharSequence::class.java,
                    DialogInterface.OnClickListener::class.java)
                    .invoke(builder, "确定", null)
                val dialog = builderCls.getMethod("create").invoke(builder) as Dialog
                // Replacing the positive button's click listener after the dialog is shown keeps
                // the dialog open when input is rejected; it closes only after a successful save.
                dialog.setOnShowListener {
                    // getButton is called by reflection because the dialog's concrete type is the
                    // host's class.
                    val posBtn = dialog.javaClass.getMethod("getButton", Int::class.javaPrimitiveType)
                        .invoke(dialog, DialogInterface.BUTTON_POSITIVE) as Button
                    posBtn.setOnClickListener {
                        // For the range 1–256: "0", "300", empty text and "abc" show the error,
                        // and so does a value too large for Long, because toLongOrNull returns
                        // null; "16" is saved.
                        val v = input.text.toString().toLongOrNull()
                        if (v == null || v !in minV..maxV) {
                            input.error = "请输入 ${minV}～${maxV}"
                        } else runCatching {
                            // onChange runs first; if it throws, current and the summary stay
                            // unchanged and the dialog stays open showing the error.
                            onChange(v)
                            current[0] = v
                            setNumberSummary(pref, current, unit)
                            dialog.dismiss()
                        }.onFailure {
                            input.error = "保存失败"
                            Trace.log("save number failed: $title", it)
                        }
                    }
                }
                dialog.show()
                // The click is consumed whether or not the user confirms.
                true
            } else when (m.name) {
                "equals" -> args?.getOrNull(0) === proxy
                "hashCode" -> System.identityHashCode(proxy)
                "toString" -> "DLMNumberListener"
                else -> null
            }
        }
        // This replaces any click listener already on the preference.
        pref.javaClass.getMethod("setOnPreferenceClickListener", clickListenerCls).invoke(pref, listener)
    }

    private fun setNumberSummary(pref: Any, current: LongArray, unit: String) {
        // Reads current[0] on each call, so it always shows the latest successfully saved value.
        pref.javaClass.getMethod("setSummary", CharSequence::class.java)
            .invoke(pref, "${current[0]} $unit")
    }

    /** 找到或新建一个 CheckBoxPreference（新建时插入分组末尾），切换时回调。
     *  已存在时只刷新标题、摘要和 checked 状态不新建。 */
    private fun addCheckBox(fragment: Any, cl: ClassLoader, key: String, title: String,
                             summary: String, initialValue: Boolean, onToggle: (Boolean) -> Unit) {
        // As in addNumberItem, an early return leaves the whole function, and any throw is logged
        // with the key.
        runCatching {
            val findPref = HostResolvers.findPreferenceMethod(cl) ?: return
            // 复用 pref_info_flow_show 所在的分组容器，找不到就放弃。
            val infoShowPref = findPref.invoke(fragment, KEY_PREF_INFO_SHOW) ?: return
            val prefCategory = infoShowPref.javaClass.getMethod("getParent").invoke(infoShowPref) ?: return
            val checkBoxCls = Class.forName("androidx.preference.CheckBoxPreference", false, cl)
            // A throwing lookup counts as "not found" here instead of aborting.
            val existing = runCatching { findPref.invoke(fragment, key) }.getOrNull()
            // For an existing checkbox, only the text and checked state are refreshed; the
            // listener attached when it was created keeps calling its original onToggle.
            if (existing != null && checkBoxCls.isInstance(existing)) {
                // 只刷新状态
                existing.javaClass.getMethod("setTitle", CharSequence::class.java).invoke(existing, title)
                existing.javaClass.getMethod("setSummary", CharSequence::class.java).invoke(existing, summary)
                // Re-applying the snapshot value keeps the box in step with AbdmSettings after
                // each rebuild.
                existing.javaClass.getMethod("setChecked", Boolean::class.javaPrimitiveType).invoke(existing, initialValue)
                return@runCatching
            }
            // 用分组内已有项的 Context 动态构造新实例
            val ctx = infoShowPref.javaClass.getMethod("getContext").invoke(infoShowPref)
            // The constructor is picked by trying candidates, because the host's
            // CheckBoxPreference constructors are not known at compile time.
            val checkBox = newPreferenceInstance(checkBoxCls, ctx) ?: run {
                Trace.log("addCheckBox: no usable constructor for ${checkBoxCls.name}"); return
            }
            checkBox.javaClass.getMethod("setTitle", CharSequence::class.java).invoke(checkBox, title)
            checkBox.javaClass.getMethod("setSummary", CharSequence::class.java).invoke(checkBox, summary)
            // 新实例没有 XML，key 需要显式 setKey；值由回调保存，不走 SharedPreferences 持久化
            checkBox.javaClass.getMethod("setKey", String::class.java).invoke(checkBox, key)
            // Not persisted: onToggle through AbdmSettings is the only store.
            checkBox.javaClass.getMethod("setPersistent", Boolean::class.javaPrimitiveType).invoke(checkBox, false)
            checkBox.javaClass.getMethod("setChecked", Boolean::class.javaPrimitiveType).invoke(checkBox, initialValue)

            // 注册切换监听：第 2 个参数是新状态（true/false）
            val changeCls = HostResolvers.changeListenerClass(cl)
            // Any boolean-returning call with two arguments is treated as the change callback,
            // with the new value second; returning true accepts the change, so the box flips even
            // if onToggle throws.
            val listener = Proxy.newProxyInstance(cl, arrayOf(changeCls)) { _, m, args ->
                if (m.returnType == Boolean::class.javaPrimitiveType && args != null && args.size == 2) {
                    // A non-Boolean second argument is read as false.
                    val newVal = args[1] as? Boolean ?: false
                    runCatching { onToggle(newVal) }
                    true
                } else null
            }
            checkBox.javaClass.getMethod("setOnPreferenceChangeListener", changeCls).invoke(checkBox, listener)
            // 插入到分组末尾
            prefCategory.javaClass.getMethod("b", HostResolvers.preferenceClass(cl)).invoke(prefCategory, checkBox)
            Trace.log("addCheckBox ok [$key]")
        }.onFailure { Trace.log("addCheckBox FAIL [$key]: $it") }
    }

    /** 把「下载引擎」preference 原地替换成 `xunleix.preference.DropDownPreference`，
     *  控件布局用宿主资源 miuix_preference_widget_spinner。
     *  已经是 DropDownPreference 时只更新当前值，不重复插入。 */
    private fun replaceWithNativeEngineDropDown(
        fragment: Any, cl: ClassLoader, key: String, title: String,
        entries: Array<String>, entryValues: Array<String>,
        currentValue: String, onValueChange: (String) -> Unit,
    ) {
        // An early return or any throw leaves the original engine item in place.
        runCatching {
            val findPref = HostResolvers.findPreferenceMethod(cl) ?: return
            val pref = findPref.invoke(fragment, key) ?: return
            val dropCls = Class.forName(
                "xunleix.preference.DropDownPreference", false, cl)
            // If no value setter resolves, the dropdown is still built but starts without a
            // selected value.
            val setValue = HostResolvers.dropdownValueSetter(dropCls)

            // 幂等重入：已是 DropDownPreference 时原地更新 value 跳过重建
            if (dropCls.isInstance(pref)) {
                setValue?.invoke(pref, currentValue)
                return
            }

            val parentGroup = pref.javaClass.getMethod("getParent").invoke(pref) ?: return
            // The hard cast means a preference without a Context fails here, before the old item
            // is touched.
            val ctx = pref.javaClass.getMethod("getContext").invoke(pref) as Context

            val widgetResId: Int = ctx.resources.getIdentifier(
                "miuix_preference_widget_spinner", "layout", ctx.packageName)
            // A missing layout throws IllegalStateException, which the outer onFailure logs, and
            // the old item is left in place.
            check(widgetResId != 0) { "native spinner widget layout not found" }

            val newPref = dropCls
                .getConstructor(Context::class.java).newInstance(ctx)
            newPref.javaClass.getMethod("setWidgetLayoutResource", Int::class.javaPrimitiveType)
                .invoke(newPref, widgetResId)
            newPref.javaClass.getMethod("setPersistent", Boolean::class.javaPrimitiveType)
                .invoke(newPref, false)
            newPref.javaClass.getMethod("setTitle", CharSequence::class.java).invoke(newPref, title)
            newPref.javaClass.getMethod("setKey", String::class.java).invoke(newPref, key)
            // 沿用旧项的 order，保持原位置
            val order = pref.javaClass.getMethod("getOrder").invoke(pref) as Int
            newPref.javaClass.getMethod("setOrder", Int::class.javaPrimitiveType).invoke(newPref, order)

            // entries/entryValues 的 setter 由解析器查找
            val (setEntries, setEntryValues) = HostResolvers.dropdownSetters(dropCls)
            setEntries?.invoke(newPref, entries)
            setEntryValues?.invoke(newPref, entryValues)
            setValue?.invoke(newPref, currentValue)

            val listenerCls = HostResolvers.changeListenerClass(cl)
            // Picking the second entry sends "abdm" to onValueChange, which sets enabled=true; a
            // value outside entryValues returns false so the dropdown rejects it.
            val listener = Proxy.newProxyInstance(cl, arrayOf(listenerCls)) { _, m, args ->
                if (m.returnType == Boolean::class.javaPrimitiveType) {
                    val newVal = args?.getOrNull(1)?.toString()
                    if (newVal != null && newVal in entryValues) { onValueChange(newVal); true }
                    else false
                } else null
            }
            newPref.javaClass.getMethod("setOnPreferenceChangeListener", listenerCls)
                .invoke(newPref, listener)

            // 先移除旧项再插入新项
            val prefClass = HostResolvers.preferenceClass(cl)
            parentGroup.javaClass.getMethod("k", prefClass).invoke(parentGroup, pref)
            // If the call that adds the new item throws, the old item is passed back to b and the
            // error is rethrown, so the outer onFailure logs it.
            try {
                parentGroup.javaClass.getMethod("b", prefClass).invoke(parentGroup, newPref)
            } catch (t: Throwable) {
                // 插入失败则把旧项接回去，保证至少不丢整页引擎选择器。
                runCatching { parentGroup.javaClass.getMethod("b", prefClass).invoke(parentGroup, pref) }
                throw t
            }
            // Logging the resolved setter names shows which of them were found, since a null
            // setter is skipped silently.
            Trace.log("native engine dropdown installed (entries=${setEntries?.name} values=${setEntryValues?.name} value=${setValue?.name})")
        }.onFailure { Trace.log("native engine dropdown failed", it) }
    }

    /** 弹出 miuix 路径编辑窗口；确定时输入以 "/" 开头才回调 onConfirm。 */
    private fun showPathEditDialog(act: Activity, cl: ClassLoader, title: String, current: String,
                                   onConfirm: (String) -> Unit) {
        // Multi-line URI input with up to four visible lines, so long paths wrap instead of
        // scrolling sideways.
        val input = EditText(act).apply {
            setText(current)
            // Puts the cursor at the end of the prefilled path.
            setSelection(current.length)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            setSingleLine(false)
            maxLines = 4
            gravity = Gravity.TOP or Gravity.START
            val density = act.resources.displayMetrics.density
            val h = (20 * density).toInt()
            // 20 dp horizontal and 16 dp vertical inner padding, converted to pixels with the
            // screen density.
            val v = (16 * density).toInt()
            setPadding(h, v, h, v)
        }
        val container = FrameLayout(act).apply {
            val density = act.resources.displayMetrics.density
            val h = (24 * density).toInt()
            val v = (8 * density).toInt()
            setPadding(h, v, h, v)
            addView(input)
        }
        val builderCls = Class.forName("miuix.appcompat.app.AlertDialog\$Builder", false, cl)
        val builder = builderCls.getConstructor(Context::class.java).newInstance(act)
        // The standard listener interface is loaded through the host class loader to match the
        // builder's method signature.
        val clickCls = Class.forName("android.content.DialogInterface\$OnClickListener", false, cl)
        val onPositive = Proxy.newProxyInstance(cl, arrayOf(clickCls)) { _, m, args ->
            if (m.name == "onClick") {
                // The text is trimmed; input not starting with "/", such as "Download/x", closes
                // the dialog without calling onConfirm.
                val path = input.text?.toString()?.trim() ?: ""
                if (path.startsWith("/")) runCatching { onConfirm(path) }
                // The dialog is dismissed on every positive click, whether or not the path was
                // saved.
                runCatching { (args?.get(0) as? DialogInterface)?.dismiss() }
            }
            null
        }
        builderCls.getMethod("setTitle", CharSequence::class.java).invoke(builder, title)
        builderCls.getMethod("setView", Class.forName("android.view.View", false, cl)).invoke(builder, container)
        builderCls.getMethod("setPositiveButton", CharSequence::class.java, clickCls).invoke(builder, "确定", onPositive)
        builderCls.getMethod("setNegativeButton", CharSequence::class.java, clickCls).invoke(builder, "取消", null)
        // show() both builds and displays the dialog, so there is no separate create step.
        builderCls.getMethod("show").invoke(builder)
    }

    /** 信息流相关开关：getter 强制 false，setter 直接拦下；底栏门控强制 true。 */
    private fun killInfoFlowFeatures(api: XposedInterface, cl: ClassLoader) {
        // Without the host config class, neither the switch hooks nor the bottom-bar hook below
        // are installed.
        val prefsCls = HostResolvers.prefs(cl)
            ?: run { Trace.log("infoflow kill: config singleton not resolved"); return }
        // 同一方法只 hook 一次
        val hooked = HashSet<Method>()
        for (key in listOf("info_flow_show", "key_rank_show", "info_flow_only_load_wifi_new", "Banner_show")) {
            val (getters, setters) = HostResolvers.infoFlowSwitches(prefsCls, key, cl)
            for (m in getters.filter { hooked.add(it) }) {
                runCatching {
                    // Getters answer false without calling the host method, so the host reads
                    // every info-flow switch as off.
                    api.hook(m).intercept { false }
                    Trace.log("infoflow getter forced false: ${prefsCls.name}.${m.name}()")
                }.onFailure { Trace.log("infoflow getter hook FAIL ${prefsCls.name}.${m.name}: $it") }
            }
            for (m in setters.filter { hooked.add(it) }) {
                runCatching {
                    // Setters return null without calling through, so host writes to these
                    // switches have no effect.
                    api.hook(m).intercept { null }
                    Trace.log("infoflow setter blocked: ${prefsCls.name}.${m.name}(Z)")
                }.onFailure { Trace.log("infoflow setter hook FAIL ${prefsCls.name}.${m.name}: $it") }
            }
        }
        runCatching {
            // The resolved gate method always returns true without running the host code.
            HostResolvers.bottomBarGate(cl)?.let { m ->
                api.hook(m).intercept { true }
                Trace.log("${m.declaringClass.name}.i() forced true (bottom bar & two pages)")
            }
        }.onFailure { Trace.log("bottom bar gate hook FAIL: $it") }
    }

    /** 模块设置入口：改标题、清空副标题，按 enabled 控制可见性。 */
    private fun refreshModuleEntry(fragment: Any?, cl: ClassLoader) {
        // A missing resolver only skips the refresh, while a missing entry returns from the
        // function without a log line.
        if (fragment == null) return
        runCatching {
            val findPref = HostResolvers.findPreferenceMethod(cl) ?: return@runCatching
            val entry = findPref.invoke(fragment, KEY_INFO_FLOW) ?: return
            entry.javaClass.getMethod("setTitle", CharSequence::class.java).invoke(entry, "模块设置")
            // 无子标题（summary），模块设置副标题为空
            runCatching {
                val sumMethod = entry.javaClass.getMethod("setSummary", CharSequence::class.java)
                // Passing null clears any summary the host set.
                sumMethod.invoke(entry, null)
            }
            // Read on every refresh: the entry is visible only while the module engine is enabled.
            val enabled = AbdmSettings.load().enabled
            entry.javaClass.getMethod("setVisible", Boolean::class.javaPrimitiveType).invoke(entry, enabled)
            Trace.log("module entry refreshed: visible=$enabled")
        }.onFailure { Log.w("DLM-Settings", "refreshModuleEntry FAIL", it) }
    }

    // ---- 反射帮助工具 ----

    /** 判断是否主动发起的点击回调（returnType=Boolean + 参数 1 个 + 第 1 参是 Preference），
     *  区别于 equals / hashCode / toString 等被代理触发的内置方法请求。 */
    private fun Method.isClickCallback(): Boolean =
        returnType == Boolean::class.javaPrimitiveType &&
        parameterCount == 1 && parameterTypes[0].name == "androidx.preference.Preference"

    /** 反射构造新的 Preference 实例：按参数个数由少到多尝试构造器，
     *  首参传 ctx，int 参数传 0，其余传 null。 */
    private fun newPreferenceInstance(cls: Class<*>, ctx: Any?): Any? {
        // Fewest parameters first: a (Context) constructor is tried before (Context, AttributeSet)
        // and (Context, AttributeSet, int).
        val ctors = cls.constructors.sortedBy { it.parameterTypes.size }
        for (ctor in ctors) {
            // The no-argument constructor is skipped, because every call needs the Context as its
            // first argument.
            if (ctor.parameterTypes.isEmpty()) continue
            val args = ctor.parameterTypes.mapIndexed { i, t ->
                when {
                    // The first argument always gets ctx, whatever its declared type.
                    i == 0 -> ctx          // 首参约定 Context
                    t == AttributeSet::class.java -> null
                    // Int parameters get 0, and every other parameter gets null.
                    t == Int::class.javaPrimitiveType -> 0
                    else -> null
                }
            }
            // The first constructor that succeeds returns at once; a throwing constructor falls
            // through to the next, and if all fail the function returns null.
            runCatching { return ctor.newInstance(*args.toTypedArray()) }
        }
        return null
    }

}
