/*
 * Finds host classes, methods and fields at runtime so they can be hooked. It uses a DexKit index
 * of the host APK when one could be opened, and otherwise falls back to known class names, member
 * names or reflection shape checks. init must run first to open the bridge; resolvers still work
 * without it but skip the DexKit path. Many resolvers go through cached, which stores each
 * non-null result in one shared map until close clears it. classData/classOf and methodsIn/methods
 * turn index hits into reflective objects on the given ClassLoader. Lookup failures inside cached
 * are logged through Trace and become null.
 */
package com.beltavik.enhance.xposed

import android.content.Context
import android.os.Bundle
import android.widget.TextView
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import org.luckypray.dexkit.DexKitBridge
import org.luckypray.dexkit.query.FindClass
import org.luckypray.dexkit.query.FindMethod
import org.luckypray.dexkit.query.matchers.ClassMatcher
import org.luckypray.dexkit.query.matchers.MethodMatcher
import org.luckypray.dexkit.result.ClassData

/**
 * Resolvers for classes and members of the Downloads host.
 *
 * Lookups first try **DexKit** on the host APK; if that yields nothing they
 * fall back to known class names or structural checks (string anchors,
 * signatures, field types).
 *
 * Results are resolved against the host ClassLoader and cached per key.
 * Resolver failures are logged and yield null / an empty list.
 */
object HostResolvers {

    /**
     * Loaded directly by name; findPreferenceMethod also requires a DexKit hit to be declared in
     * PREF_FRAGMENT.
     */
    private const val PREF_FRAGMENT = "androidx.preference.h"
    private const val PREF_VIEWHOLDER = "androidx.preference.m"
    /**
     * Host package: the resource package used by resId and the prefix of several class names
     * loaded by name.
     */
    private const val UI_PKG = "com.android.providers.downloads.ui"

    /**
     * Open DexKit index of the host APK. It is null when init has not run, every path failed, or
     * close ran; each DexKit helper checks it before searching.
     */
    @Volatile
    private var bridge: DexKitBridge? = null
    /**
     * Becomes true once the DexKit Java class is loadable; loadLibrary is retried on later init
     * calls only while this is false, and close does not reset it.
     */
    @Volatile
    private var nativeReady = false
    /**
     * Guarded by synchronizing on itself and holds only non-null values. Keys never include the
     * ClassLoader, so the first loader's result is returned to later calls with any loader.
     */
    private val cache = HashMap<String, Any?>()

    /**
     * Opens the bridge from the first candidate APK that DexKit accepts; does nothing once a
     * bridge exists.
     */
    fun init(apkPaths: List<String>) {
        if (bridge != null) return
        loadNative()
        // Only absolute paths are tried, each once: ["base.apk", "/a.apk", "/a.apk"] becomes
        // ["/a.apk"].
        val paths = apkPaths.filter { it.startsWith("/") }.distinct()
        for (p in paths) {
            val t0 = System.currentTimeMillis()
            val r = runCatching { DexKitBridge.create(p) }
            if (r.isSuccess) {
                bridge = r.getOrNull()
                val dt = System.currentTimeMillis() - t0
                Trace.log("DexKit bridge created: $p (${dt}ms)")
                // Stops at the first success; later candidates are never opened.
                return
            }
            r.exceptionOrNull()?.let { e ->
                Trace.log("DexKit create FAIL ($p): $e")
            }
        }
        // With no bridge, the DexKit helpers return null or empty results and resolvers depend on
        // their fallbacks.
        if (bridge == null) Trace.log("DexKit unavailable — signature-only fallback")
    }

    private fun loadNative() {
        if (nativeReady) return
        // A loadLibrary failure is only logged; readiness depends on whether the bridge class
        // itself can be loaded.
        val r = runCatching { System.loadLibrary("dexkit") }
        r.exceptionOrNull()?.let { Trace.log("dexkit loadLibrary FAIL: $it") }
        nativeReady = runCatching { Class.forName("org.luckypray.dexkit.DexKitBridge") }.isSuccess
        Trace.log("dexkit native loaded=$nativeReady")
    }

    /**
     * Releases the bridge and drops every cached result. Later resolvers search again, using only
     * fallbacks until init opens a new bridge.
     */
    fun close() {
        runCatching { bridge?.close() }
        bridge = null
        cache.clear()
    }

    // ---- generic cached resolve plumbing --------------------------------

    private inline fun <T> cached(key: String, compute: () -> T?): T? {
        // Checks the cache under the lock, then computes outside it so a slow DexKit search does
        // not block other lookups. The cast is unchecked, so each key must always be used with the
        // same result type.
        synchronized(cache) {
            if (cache.containsKey(key)) return cache[key] as T?
        }
        // Any exception from compute is logged with the key and becomes null.
        val v = runCatching { compute() }
            .onFailure { Trace.log("resolve $key FAIL: $it") }
            .getOrNull()
        // Null is never stored, so a failed lookup runs again on the next call. An empty list or a
        // Pair of nulls is non-null and stays cached until close.
        if (v != null) synchronized(cache) { cache[key] = v }
        return v
    }

    /**
     * Loads without initializing, so no host static initializer runs; a missing class gives null.
     */
    private fun load(name: String, cl: ClassLoader): Class<*>? =
        runCatching { Class.forName(name, false, cl) }.getOrNull()

    /**
     * Runs one whole-APK class search and returns the first hit. It logs whenever the count is not
     * exactly one: zero hits, or up to four names from an ambiguous set.
     */
    private fun classData(matcher: ClassMatcher, label: String = ""): ClassData? {
        val br = bridge ?: return null
        val r = runCatching {
            br.findClass(FindClass.create().matcher(matcher))
        }
        r.onFailure { Trace.log("dexkit findClass FAIL ($label): $it") }
        val hits = r.getOrNull() ?: return null
        if (hits.size != 1) {
            Trace.log("dexkit findClass $label hits=${hits.size} ${hits.map { it.name }.take(4)}")
        }
        return hits.firstOrNull()
    }

    /**
     * Tries DexKit first, then the known names in order, and valid gates both routes. Example: if
     * the DexKit hit fails valid, it is logged and known = ["X", "Y"] is tried, returning Y when X
     * cannot load and Y passes.
     */
    private fun classOf(
        matcher: ClassMatcher,
        cl: ClassLoader,
        known: List<String>,
        label: String = "",
        valid: (Class<*>) -> Boolean = { true },
    ): Class<*>? {
        val d = classData(matcher, label)
        if (d != null) {
            // getInstance loads the indexed class through cl; if that fails, it is logged and the
            // known names are tried.
            val ins = runCatching { d.getInstance(cl) }
            ins.onFailure { Trace.log("class instance FAIL ${d.name}: $it") }
            ins.getOrNull()?.let {
                if (valid(it)) return it
                Trace.log("dexkit class ${d.name} 结构校验未通过 ($label)，改用兜底")
            }
        }
        val fallback = known.firstNotNullOfOrNull { fqcn ->
            load(fqcn, cl)?.takeIf { valid(it) }
        }
        fallback?.let { Trace.log("resolver fallback class ($label): ${it.name}") }
        return fallback
    }

    /**
     * Searches methods inside one indexed class only. It needs both a bridge and that class's
     * data; otherwise the result is empty.
     */
    private fun methodsIn(
        data: ClassData?,
        matcher: MethodMatcher,
        cl: ClassLoader,
        label: String = "",
    ): List<Method> {
        val br = bridge ?: return emptyList()
        if (data == null) return emptyList()
        val r = runCatching {
            br.findMethod(
                FindMethod.create().matcher(matcher).searchInClass(listOf(data))
            )
        }
        r.onFailure { Trace.log("dexkit findMethod FAIL ($label): $it") }
        val list = r.getOrNull() ?: emptyList()
        if (list.isEmpty()) Trace.log("dexkit findMethod $label: 0 hits")
        // Hits that cannot become a reflective Method on cl are dropped silently. The rest are
        // made accessible so private host methods can be invoked.
        val out = list.mapNotNull { d ->
            runCatching { d.getMethodInstance(cl) }.getOrNull()
        }
        out.forEach { it.isAccessible = true }
        return out
    }

    /**
     * Same as methodsIn but over the whole APK, narrowed to the given packages when that list is
     * non-empty.
     */
    private fun methods(
        matcher: MethodMatcher,
        cl: ClassLoader,
        packages: List<String> = emptyList(),
        label: String = "",
    ): List<Method> {
        val br = bridge ?: return emptyList()
        val query = FindMethod.create().matcher(matcher).apply {
            if (packages.isNotEmpty()) searchPackages(packages)
        }
        val r = runCatching { br.findMethod(query) }
        r.onFailure { Trace.log("dexkit findMethod FAIL ($label): $it") }
        val list = r.getOrNull() ?: emptyList()
        if (list.isEmpty()) Trace.log("dexkit findMethod $label: 0 hits")
        val out = list.mapNotNull { d ->
            runCatching { d.getMethodInstance(cl) }.getOrNull()
        }
        out.forEach { it.isAccessible = true }
        return out
    }

    /** Pure signature fallback: match host class methods by structure only. */
    private fun bySignature(
        cls: Class<*>,
        paramCount: Int,
        returnType: Class<*>,
        firstParam: Class<*>? = null,
        declared: Boolean = true,
    ): List<Method> {
        // declared=true covers every visibility declared on cls itself; false uses public methods,
        // inherited ones included.
        val pool = if (declared) cls.declaredMethods.toList() else cls.methods.toList()
        return pool.filter { m ->
            m.parameterTypes.size == paramCount &&
                m.returnType == returnType &&
                (firstParam == null || m.parameterTypes[0] == firstParam)
        }.onEach { it.isAccessible = true }
    }

    // ---- cross-cutting resolvers ----------------------------------------

    fun hostContext(cl: ClassLoader): Context? = synchronized(cache) {
        // Handles its own caching. The return inside the lock returns from hostContext itself, and
        // as? gives null if the stored value is not a Context.
        if (cache.containsKey("hostContext")) return cache["hostContext"] as? Context
    }.let {
        // First tries the host application's static no-arg j method. If that fails or gives null,
        // it tries the framework's ActivityThread.currentApplication.
        val v = runCatching {
            val app = Class.forName(UI_PKG + ".app.GlobalApplication", false, cl)
            val m = app.getDeclaredMethod("j")
            m.isAccessible = true
            m.invoke(null) as? Context
        }.onFailure { Trace.log("hostContext(GlobalApplication) FAIL: $it") }
            .getOrNull()
            ?: runCatching {
                val at = Class.forName("android.app.ActivityThread", false, cl)
                val m = at.getDeclaredMethod("currentApplication")
                m.isAccessible = true
                m.invoke(null) as? Context
            }.onFailure { Trace.log("hostContext(currentApplication) FAIL: $it") }
                .getOrNull()
        // Only a non-null Context is cached, so a call made before the application exists is
        // retried later.
        if (v != null) synchronized(cache) { cache["hostContext"] = v }
        v
    }

    /**
     * Looks up a host resource id by name and type in the host package; returns fallback when no
     * context or no such resource is found.
     */
    fun resId(cl: ClassLoader, name: String, type: String, fallback: Int = 0): Int =
        cached("res:$type:$name") {
            hostContext(cl)?.let {
                val id = runCatching {
                    it.resources.getIdentifier(name, type, UI_PKG)
                }.getOrDefault(0)
                // getIdentifier returns 0 for an unknown resource, and mapping 0 to null keeps it
                // out of the cache. Example: resId(cl, "foo", "id", 7) with no such id returns 7
                // and looks again on the next call.
                id.takeIf { v -> v != 0 }
            }
        } ?: fallback

    /** Host settings fragment, anchored by its preference keys. */
    fun settingsFragment(cl: ClassLoader): Class<*>? = cached("settingsFragment") {
        // Two preference keys anchor the search, with two known names as fallback. No valid check
        // is passed, so any loaded class is accepted.
        classOf(
            ClassMatcher.create().usingEqStrings(
                listOf("pref_category_one", "xunlei_usage_permission")
            ),
            cl,
            known = listOf("J0.j", "I0.j"),
        )
    }

    /** Preference-injection point: onCreatePreferences(Bundle, String) void. */
    fun onCreatePreferences(cls: Class<*>): Method? =
        bySignature(cls, 2, Void.TYPE, Bundle::class.java).firstOrNull { m ->
            m.parameterTypes[1] == String::class.java
        }

    /** Private no-arg setup method of the settings fragment. */
    fun settingsSetupMethod(cls: Class<*>, cl: ClassLoader): Method? = cached(
        "settingsSetup:${cls.name}"
    ) {
        // Searches only inside cls for a private void no-arg method that uses the listed strings.
        // With no bridge or no hit, it falls back to a declared method of that shape named z1 or
        // p1.
        methodsIn(
            runCatching { bridge?.getClassData(cls) }.getOrNull(),
            MethodMatcher.create().paramCount(0).returnType("void").modifiers(Modifier.PRIVATE)
                .usingStrings(listOf("pref_info_flow", "pref_category_one")),
            cl,
            label = "settingsSetup",
        ).firstOrNull()
            ?: cls.declaredMethods.firstOrNull {
                Modifier.isPrivate(it.modifiers) && it.parameterTypes.isEmpty() &&
                    it.returnType == Void.TYPE && it.name in listOf("z1", "p1")
            }?.apply { isAccessible = true }
    }

    /** Declared no-arg method with the given name. */
    fun lifecycle(cls: Class<*>, name: String): Method? =
        cls.declaredMethods.firstOrNull { it.name == name && it.parameterTypes.isEmpty() }
            ?.apply { isAccessible = true }

    /** Module settings fragment (`J0.m` / `I0.m`). */
    fun moduleSettingsFragment(cl: ClassLoader): Class<*>? = cached("moduleSettingsFragment") {
        // Three preference keys anchor the search. The result is null only when neither DexKit nor
        // either known name gives a class, and then it is retried on each call.
        classOf(
            ClassMatcher.create().usingEqStrings(
                listOf("pref_info_flow_show", "pref_info_flow_only_wifi_load", "pref_rank_show")
            ),
            cl,
            known = listOf("J0.m", "I0.m"),
        )
    }

    /** The singleton prefs holder (`T0.D` / `S0.D`). */
    fun prefs(cl: ClassLoader): Class<*>? = cached("prefs") {
        // Four pref keys anchor the holder class; the same key strings select the name lists in
        // fallbackSwitchMethods.
        classOf(
            ClassMatcher.create().usingEqStrings(
                listOf(
                    "info_flow_show", "key_rank_show", "info_flow_only_load_wifi_new", "Banner_show",
                )
            ),
            cl,
            known = listOf("T0.D", "S0.D"),
        )
    }

    /**
     * Finds the static no-arg method whose return type is cls itself, the accessor for the holder
     * instance. Not cached.
     */
    fun prefsSingleton(cls: Class<*>): Method? =
        cls.declaredMethods.firstOrNull {
            Modifier.isStatic(it.modifiers) && it.parameterTypes.isEmpty() && it.returnType == cls
        }?.apply { isAccessible = true }

    /** Methods that read (no args → boolean) / write (one boolean arg) a pref key. */
    fun infoFlowSwitches(
        cls: Class<*>,
        key: String,
        cl: ClassLoader,
    ): Pair<List<Method>, List<Method>> {
        // Class data for cls, or null without a bridge; methodsIn then returns empty and the
        // name-based fallback is used.
        val data = runCatching { bridge?.getClassData(cls) }.getOrNull()
        // DexKit returns every method in cls that uses the key string, whatever its shape; the
        // filters below sort them.
        val both = methodsIn(
            data, MethodMatcher.create().usingStrings(listOf(key)), cl, label = "switch:$key"
        )
        val all = both.ifEmpty { fallbackSwitchMethods(cls, key) }
        // Getters are instance methods with no arguments and a primitive boolean result; setters
        // are instance methods with exactly one primitive boolean argument. Other methods are
        // ignored, and either list may be empty. Not cached.
        val getters = all.filter { m ->
            !Modifier.isStatic(m.modifiers) && m.parameterTypes.isEmpty() &&
                m.returnType == Boolean::class.javaPrimitiveType
        }
        val setters = all.filter { m ->
            !Modifier.isStatic(m.modifiers) && m.parameterTypes.size == 1 &&
                m.parameterTypes[0] == Boolean::class.javaPrimitiveType
        }
        return getters to setters
    }

    private fun fallbackSwitchMethods(cls: Class<*>, key: String): List<Method> {
        // Known method names per key, used only when DexKit gives nothing. An unknown key gives no
        // methods, and these names still pass through the getter and setter shape filters.
        val names = when (key) {
            "info_flow_show" -> listOf("F", "e", "V", "I", "b0")
            "key_rank_show" -> listOf("E", "d0", "H", "j0")
            "Banner_show" -> listOf("G", "i0", "J", "o0")
            "info_flow_only_load_wifi_new" -> listOf("D", "c0", "F", "i0")
            else -> emptyList()
        }
        return cls.declaredMethods.filter { it.name in names }.onEach { it.isAccessible = true }
    }

    /** Prefs getter that returns the `download_path` value. */
    fun prefsDownloadDir(cls: Class<*>, cl: ClassLoader): Method? = cached("prefsDownloadDir") {
        // Wants a no-arg String method in cls using exactly download_path, else a declared no-arg
        // String method named n or o. The cache key ignores cls, so the first holder passed fixes
        // the result.
        methodsIn(
            runCatching { bridge?.getClassData(cls) }.getOrNull(),
            MethodMatcher.create().paramCount(0).returnType("java.lang.String")
                .usingEqStrings("download_path"),
            cl,
        ).firstOrNull() ?: cls.declaredMethods.firstOrNull {
            it.parameterTypes.isEmpty() && it.returnType == String::class.java &&
                it.name in listOf("n", "o")
        }?.apply { isAccessible = true }
    }

    /** Host method that resets the download dir (creates it via mkdirs). */
    fun downloadPathResetMethod(cl: ClassLoader): Method? = cached("downloadPathReset") {
        // Whole-APK search for a private void method that takes one SharedPreferences, uses
        // download_path and calls File.mkdirs. There is no fallback, so without a bridge this is
        // null and retried each call.
        methods(
            MethodMatcher.create().paramCount(1)
                .addParamType("android.content.SharedPreferences")
                .returnType("void").modifiers(Modifier.PRIVATE)
                .usingEqStrings("download_path")
                .addInvoke("Ljava/io/File;->mkdirs()Z"),
            cl,
            label = "downloadPathReset",
        ).firstOrNull()
    }

    /** No-arg void default download-path setter on the prefs holder (`S` / `Y`). */
    fun downloadPathDefaultSetter(cl: ClassLoader): Method? = cached("downloadPathDefaultSetter") {
        // The application class is only checked for presence. If it or both known prefs holders
        // fail to load, the result is null and retried on the next call.
        val app = runCatching {
            Class.forName("com.android.providers.downloads.ui.app.GlobalApplication", false, cl)
        }.getOrNull()
        val prefsCls = listOf("T0.D", "S0.D").firstNotNullOfOrNull { fqcn ->
            runCatching { Class.forName(fqcn, false, cl) }.getOrNull()
        }
        if (prefsCls == null || app == null) null
        else prefsCls.declaredMethods.firstOrNull {
            it.parameterTypes.isEmpty() && it.returnType == Void.TYPE &&
                it.name in listOf("S", "Y")
        }?.apply { isAccessible = true }
    }

    /** Static bottom-bar gate (`DMSUI_vip` anchor → `i()`). */
    fun bottomBarGate(cl: ClassLoader): Method? = cached("bottomBarGate") {
        // Finds the class using the DMSUI_vip string, or the known name, then its static no-arg
        // boolean method named i.
        classOf(
            ClassMatcher.create().usingEqStrings(listOf("DMSUI_vip")),
            cl,
            known = listOf("D0.c"),
        )?.declaredMethods?.firstOrNull {
            Modifier.isStatic(it.modifiers) && it.parameterTypes.isEmpty() &&
                it.returnType == Boolean::class.javaPrimitiveType && it.name == "i"
        }?.apply { isAccessible = true }
    }

    /** The host home controller (`J0.h` / `I0.h`, ActionBar setup). */
    fun homeController(cl: ClassLoader): Class<*>? = cached("homeController") {
        // Anchored by the tab_index string together with a one-argument void method taking the
        // ActionBar type.
        classOf(
            ClassMatcher.create().usingStrings("tab_index").addMethod(
                MethodMatcher.create().paramCount(1)
                    .addParamType("miuix.appcompat.app.ActionBar").returnType("void")
            ),
            cl,
            known = listOf("J0.h", "I0.h"),
        )
    }

    /**
     * Zero or several ActionBar-taking methods both give null, so an ambiguous host is not hooked.
     */
    fun homeActionBarMethod(host: Class<*>): Method? =
        host.declaredMethods.filter {
            it.parameterTypes.size == 1 &&
                it.parameterTypes[0].name == "miuix.appcompat.app.ActionBar"
        }.singleOrNull()?.apply { isAccessible = true }

    /** Private tab-selection handler (int arg, calls the ActionBar setTitle). */
    fun homeTabSelectMethod(host: Class<*>): Method? = cached("homeTabSelect:${host.name}") {
        // Inside host, finds a private void method with one int parameter that calls
        // setTitle(int). It uses host's own loader, or the system loader when that is null.
        methodsIn(
            runCatching { bridge?.getClassData(host) }.getOrNull(),
            MethodMatcher.create().paramCount(1).addParamType("int").returnType("void")
                .modifiers(Modifier.PRIVATE)
                .addInvoke("Landroidx/appcompat/app/a;->setTitle(I)V"),
            host.classLoader ?: ClassLoader.getSystemClassLoader(),
            label = "homeTabSelect",
        ).firstOrNull()
    }

    /**
     * The only instance int field of host; none or several give null.
     */
    fun homePageField(host: Class<*>): Field? =
        host.declaredFields.filter { !Modifier.isStatic(it.modifiers) && it.type == Int::class.javaPrimitiveType }
            .singleOrNull()?.apply { isAccessible = true }

    /**
     * Matches by type name rather than Class identity, so typeName never has to be loaded; exactly
     * one match is required.
     */
    fun fieldByType(cls: Class<*>, typeName: String): Field? =
        cls.declaredFields.filter { it.type.name == typeName }.singleOrNull()
            ?.apply { isAccessible = true }

    // ---- home adapter / list hosting ------------------------------------

    /**
     * Host pager adapter: an inner class of [host] held in a field, with a
     * `(int, Fragment)` method.
     */
    fun homePagerAdapter(host: Class<*>): Class<*>? =
        host.declaredFields
            .map { it.type }
            .firstNotNullOfOrNull { candidate ->
                candidate.takeIf {
                    // A candidate must be a nested class of host by binary name and declare an
                    // (int, Fragment) method. Example: host a.B with a field of type a.B$1
                    // qualifies; a field of type a.C does not. The first match in field-array
                    // order wins.
                    it.name.startsWith("${host.name}\$") &&
                        it.declaredMethods.any(::isFragmentAt)
                }
            }

    /**
     * The Fragment parameter is compared by name, so the Fragment class need not be resolved here.
     */
    private fun isFragmentAt(m: Method): Boolean =
        m.parameterTypes.size == 2 &&
            m.parameterTypes[0] == Int::class.javaPrimitiveType &&
            m.parameterTypes[1].name == "androidx.fragment.app.Fragment"

    /**
     * The first declared (int, Fragment) method, the same shape used to pick the adapter class.
     */
    fun adapterInsertMethod(adapter: Class<*>): Method? =
        adapter.declaredMethods.firstOrNull(::isFragmentAt)?.apply { isAccessible = true }

    /**
     * A static method that takes an adapter instance and returns a List, giving access to that
     * adapter's list.
     */
    fun adapterList(adapter: Class<*>): Method? =
        adapter.declaredMethods.firstOrNull {
            Modifier.isStatic(it.modifiers) && it.parameterTypes.size == 1 &&
                it.parameterTypes[0] == adapter && List::class.java.isAssignableFrom(it.returnType)
        }?.apply { isAccessible = true }

    /**
     * Two exact strings anchor the search; the two fallback names are tried in order.
     */
    fun rankFragment(cl: ClassLoader): Class<*>? = cached("rankFragment") {
        classOf(
            ClassMatcher.create().usingEqStrings(
                listOf("RankFragment", "DownloadManager_detail_RankList_")
            ),
            cl,
            known = listOf("J0.s", "I0.q"),
        )
    }

    /**
     * Same pattern as rankFragment, with its own anchors and fallback names.
     */
    fun homeListFragment(cl: ClassLoader): Class<*>? = cached("homeListFragment") {
        classOf(
            ClassMatcher.create().usingEqStrings(
                listOf("homepage_rank_url", "DownloadManager_detail_Banner_")
            ),
            cl,
            known = listOf("J0.q", "I0.o"),
        )
    }

    /** Host `SpringBackLayout` empty-state setter of the list fragment. */
    fun listEmptyStateMethod(list: Class<*>): Method? = cached("listEmptyState:${list.name}") {
        // Inside list, a one-boolean method that calls SpringBackLayout.inflateEmptyState; no
        // return type or visibility is required.
        methodsIn(
            runCatching { bridge?.getClassData(list) }.getOrNull(),
            MethodMatcher.create().paramCount(1).addParamType("boolean")
                .addInvoke("Lmiuix/springback/view/SpringBackLayout;->inflateEmptyState()V"),
            list.classLoader ?: ClassLoader.getSystemClassLoader(),
            label = "listEmptyState",
        ).firstOrNull()
    }

    /** Empty-state button holder: the one unambiguous TextView field. */
    fun listButtonField(list: Class<*>): Field? =
        list.declaredFields
            .filter { it.type == TextView::class.java }
            .singleOrNull()
            ?.apply { isAccessible = true }

    /** Seven-argument host list submit methods taking the video entrance response. */
    fun listSubmitMethods(cl: ClassLoader): List<Method> = cached("listSubmitMethods") {
        // Strict pattern with seven parameters, where null means any type: Lists at positions 1
        // and 2 and the response type last.
        val matcher = MethodMatcher.create().paramCount(7).returnType("void")
            .paramTypes(
                listOf(
                    null, "java.util.List", "java.util.List",
                    null, null, null,
                    "com.android.providers.downloads.ui.api.home.VideoEntranceRespose",
                )
            )
        // If the strict search finds nothing, a looser search ignores the last type and reflection
        // then checks all three types. The final list is cached even when empty.
        methods(matcher, cl, label = "listSubmit").ifEmpty {
            methods(
                MethodMatcher.create().paramCount(7).returnType("void")
                    .paramTypes(
                        listOf(
                            null, "java.util.List", "java.util.List",
                            null, null, null, null,
                        )
                    ),
                cl,
                label = "listSubmit.loose",
            ).filter { method ->
                method.parameterTypes[1] == List::class.java &&
                    method.parameterTypes[2] == List::class.java &&
                    method.parameterTypes[6].name ==
                    "com.android.providers.downloads.ui.api.home.VideoEntranceRespose"
            }
        }
    } ?: emptyList()

    // ---- card + rename hosting -------------------------------------------

    /** Full task model (`K0.b` / `J0.a`); the resolved class must pass the field check. */
    fun taskModel(cl: ClassLoader): Class<*>? = cached("taskModel") {
        // The Parcelable interface and two exact strings anchor the search. The field check runs
        // after classOf, so a DexKit hit that fails it gives null without trying the known names;
        // null is retried on the next call.
        classOf(
            ClassMatcher.create().usingEqStrings(listOf("\\b111085\\b", " | "))
                .addInterface("android.os.Parcelable"),
            cl,
            known = listOf("K0.b", "J0.a"),
        )?.takeIf { looksLikeTaskModel(it) }
    }

    /**
     * Requires fields a, b, c, g, i and o with exact types. A missing field throws inside
     * runCatching and counts as a logged rejection.
     */
    private fun looksLikeTaskModel(cls: Class<*>): Boolean = runCatching {
        cls.getDeclaredField("a").type == Int::class.javaPrimitiveType &&
            cls.getDeclaredField("b").type == Long::class.javaPrimitiveType &&
            cls.getDeclaredField("c").type == String::class.java &&
            cls.getDeclaredField("g").type == String::class.java &&
            cls.getDeclaredField("i").type == String::class.java &&
            cls.getDeclaredField("o").type == String::class.java
    }.getOrDefault(false).also {
        if (!it) Trace.log("task model rejected: ${cls.name}")
    }

    /**
     * Returns the named declared field only when its type equals type exactly; a null type matches
     * no field.
     */
    fun modelField(model: Class<*>, name: String, type: Class<*>?): Field? =
        runCatching { model.getDeclaredField(name) }.getOrNull()
            ?.takeIf { it.type == type }
            ?.apply { isAccessible = true }

    /** The sole protected no-arg void method of the task model. */
    fun taskDisplayNameMethod(model: Class<*>): Method? =
        model.declaredMethods
            .filter {
                // Exactly one protected no-arg void method must exist; otherwise the result is
                // null.
                Modifier.isProtected(it.modifiers) &&
                    it.parameterTypes.isEmpty() && it.returnType == Void.TYPE
            }
            .singleOrNull()
            ?.apply { isAccessible = true }

    /**
     * Host helpers that read a visible name from a download cursor: the
     * public static (Context, Cursor) helper and the private (Cursor) helper.
     */
    fun cursorNameMethods(cl: ClassLoader): List<Method> = cached("cursorNameMethods") {
        // First search: public static (Context, Cursor) -> String methods in classes that use
        // local_uri.
        val fileNameHelpers = methods(
            MethodMatcher.create()
                .declaredClass(ClassMatcher.create().usingStrings(listOf("local_uri")))
                .paramCount(2).returnType("java.lang.String").modifiers(Modifier.PUBLIC or Modifier.STATIC)
                .addParamType("android.content.Context").addParamType("android.database.Cursor"),
            cl,
            label = "cursorName.static",
        )
        // Second search: private (Cursor) -> String methods in classes using both exact strings.
        // The two sets are merged and deduplicated by class, name and parameter types, and the
        // result is cached even when empty.
        val externalHelpers = methods(
            MethodMatcher.create()
                .declaredClass(
                    ClassMatcher.create().usingEqStrings(listOf("local_filename", "local_uri"))
                )
                .paramCount(1).returnType("java.lang.String").modifiers(Modifier.PRIVATE)
                .addParamType("android.database.Cursor"),
            cl,
            label = "cursorName.private",
        )
        (fileNameHelpers + externalHelpers)
            .distinctBy { listOf(it.declaringClass.name, it.name, it.parameterTypes.toList()) }
            .also { found ->
                if (found.isEmpty()) Trace.log("cursorName: 0 hits") else
                    Trace.log("cursorName: " + found.map { it.declaringClass.name + "." + it.name })
            }
    } ?: emptyList()

    /** Public static (Context, task model) → boolean APK open handler. */
    fun apkOpenMethod(cl: ClassLoader, model: Class<*>): Method? = cached("apkOpenMethod") {
        // Finds a public static (Context, model) boolean method anywhere in the APK. The cache key
        // ignores model, so the first model passed fixes the result.
        methods(
            MethodMatcher.create().paramCount(2).returnType("boolean").modifiers(Modifier.PUBLIC or Modifier.STATIC)
                .addParamType("android.content.Context").addParamType(model),
            cl,
            label = "apkOpen",
        ).firstOrNull { it.returnType == Boolean::class.javaPrimitiveType }
    }

    /** Host detail binder overloads selected by the task-model argument. */
    fun detailBindMethods(act: Class<*>, model: Class<*>): List<Method> =
        act.declaredMethods.filter {
            // Every one-argument void method of act whose parameter is exactly the model class.
            // Not cached.
            it.parameterTypes.size == 1 && it.parameterTypes[0] == model &&
                it.returnType == Void.TYPE
        }.onEach { it.isAccessible = true }

    /** Xunlei separator delegate (`DownloadListDelegate`) found by XL text anchor. */
    fun xunleiTitleDelegate(cl: ClassLoader): Class<*>? = cached("xunleiTitleDelegate") {
        // Tries the DexKit text anchor first. If there is no hit, or its class cannot load, the
        // known delegate name is used.
        val d = classData(
            ClassMatcher.create().usingStrings("needShowXlTip "), label = "xunleiText"
        )
        val delegate =
            d?.let { runCatching { it.getInstance(cl) }.getOrNull() }
                ?: load("com.android.providers.downloads.ui.DownloadListDelegate", cl)
        // Validation happens only here, so a DexKit class that fails the count does not fall back
        // to the known name; the null result is retried next call.
        delegate?.takeIf { cls ->
            // Accept only a delegate with exactly one TextView field (the header).
            cls.declaredFields.count { field -> field.type.name == TextView::class.java.name } == 1
        }?.also { Trace.log("xunlei title delegate: ${it.name}") }
    }

    /**
     * Applies the same single-TextView rule as the delegate check above, by type name; returns
     * that field or null.
     */
    fun xunleiTitleField(cls: Class<*>): Field? =
        cls.declaredFields.filter { it.type.name == TextView::class.java.name }.singleOrNull()
            ?.apply { isAccessible = true }

    /** Delegate-local methods that visibly toggle the XL header. */
    fun xunleiVisibilityMethods(cl: ClassLoader, delegate: Class<*>): List<Method> =
        cached("xunleiVisibility:${delegate.name}") {
            // Finds the delegate's void methods that call View.setVisibility(int). Without a
            // bridge or hits, it takes declared void methods whose names contain Visibility in any
            // case. Cached per delegate name, empty lists included.
            methodsIn(
                runCatching { bridge?.getClassData(delegate) }.getOrNull(),
                MethodMatcher.create().returnType("void")
                    .addInvoke("Landroid/view/View;->setVisibility(I)V"),
                cl,
                label = "xunleiVisibility",
            ).ifEmpty {
                delegate.declaredMethods.filter {
                    it.returnType == Void.TYPE && it.name.contains("Visibility", ignoreCase = true)
                }.onEach { it.isAccessible = true }
            }
        } ?: emptyList()

    /** Private no-arg boolean `k()` methods of the home view holders. */
    fun rankButtonMethods(cl: ClassLoader): List<Method> = cached("rankButtonMethods") {
        // Whole-APK search within the view-holder package for private no-arg boolean methods named
        // k. The reflective filter keeps only declaring classes whose binary name starts with that
        // package and a dot.
        methods(
            MethodMatcher.create().paramCount(0).returnType("boolean")
                .modifiers(Modifier.PRIVATE).name("k"),
            cl,
            packages = listOf("com.android.providers.downloads.ui.adapter.home.viewholder"),
            label = "rankButton",
        ).filter {
            it.declaringClass.name.startsWith(
                "com.android.providers.downloads.ui.adapter.home.viewholder."
            )
        }
    } ?: emptyList()

    /**
     * Home card binders: view-holder classes with a `(holder, int, model)` void
     * method, plus the known holder `viewholder.e`.
     */
    fun combinedCardBindMethods(cl: ClassLoader, model: Class<*>): List<Method> =
        cached("combinedCardBindMethods") {
            // DexKit lists view-holder classes with a void (any, int, model) method; without a
            // bridge the ?. call skips the search and the list is empty. The known holder e is
            // added and duplicates removed before scanning. The cache key ignores model.
            val holders = runCatching {
                bridge?.findClass(
                    FindClass.create()
                        .searchPackages(listOf("com.android.providers.downloads.ui.adapter.home.viewholder"))
                        .matcher(
                            ClassMatcher.create().addMethod(
                                MethodMatcher.create().paramCount(3).returnType("void")
                                    .paramTypes(listOf(null, "int", model.name))
                            )
                        )
                )?.mapNotNull { runCatching { it.getInstance(cl) }.getOrNull() }
            }.onFailure { Trace.log("dexkit findClass FAIL (combinedCard): $it") }
                .getOrNull().orEmpty()
            (holders + listOfNotNull(
                load("com.android.providers.downloads.ui.adapter.home.viewholder.e", cl)
            ))
                .distinct()
                .flatMap { holder -> declaredCardBinds(holder, model) }
                .distinctBy { "${it.declaringClass.name}#${it.name}#${it.parameterTypes.joinToString()}" }
                .also { found ->
                    Trace.log("combinedCard bind: " + found.map { "${it.declaringClass.simpleName}.${it.name}" })
                }
        } ?: emptyList()

    /**
     * Stricter than the class search: the first parameter must itself be a view-holder type, the
     * second a primitive int and the third exactly model. Example: bind(viewholder.X, int, model)
     * is kept, while bind(Object, int, model) is dropped.
     */
    private fun declaredCardBinds(holder: Class<*>, model: Class<*>): List<Method> =
        holder.declaredMethods.filter { method ->
            method.parameterTypes.size == 3 && method.returnType == Void.TYPE &&
                method.parameterTypes[0].name.startsWith(
                    "com.android.providers.downloads.ui.adapter.home.viewholder."
                ) &&
                method.parameterTypes[1] == Int::class.javaPrimitiveType &&
                method.parameterTypes[2] == model
        }.onEach { it.isAccessible = true }

    // ---- preference helpers ----------------------------------------------

    /** `androidx.preference.h.findPreference(CharSequence)`. */
    fun findPreferenceMethod(cl: ClassLoader): Method? = cached("findPreferenceMethod") {
        // Prefers a reflective scan of PREF_FRAGMENT for a one-CharSequence method returning
        // Preference.
        val hFrag = load(PREF_FRAGMENT, cl)
        hFrag?.let {
            // If Preference cannot load, this throws and cached turns it into null without
            // reaching the DexKit search. That search runs only when PREF_FRAGMENT is missing or
            // has no match.
            val pref = Class.forName("androidx.preference.Preference", false, cl)
            bySignature(it, 1, pref, CharSequence::class.java).firstOrNull()
        }
            ?: methods(
                MethodMatcher.create().paramCount(1)
                    .returnType("androidx.preference.Preference")
                    .addParamType("java.lang.CharSequence"),
                cl,
                packages = listOf("androidx.preference"),
                label = "findPreference",
            ).firstOrNull { it.declaringClass.name == PREF_FRAGMENT }
    }

    /**
     * These four lookups are uncached and throw ClassNotFoundException when the class is absent,
     * so callers must catch it.
     */
    @Throws(ClassNotFoundException::class)
    fun preferenceViewHolderClass(cl: ClassLoader): Class<*> =
        Class.forName(PREF_VIEWHOLDER, false, cl)

    @Throws(ClassNotFoundException::class)
    fun preferenceClass(cl: ClassLoader): Class<*> =
        Class.forName("androidx.preference.Preference", false, cl)

    /**
     * Nested classes are named in binary form with '$'.
     */
    @Throws(ClassNotFoundException::class)
    fun clickListenerClass(cl: ClassLoader): Class<*> =
        Class.forName("androidx.preference.Preference\$e", false, cl)

    @Throws(ClassNotFoundException::class)
    fun changeListenerClass(cl: ClassLoader): Class<*> =
        Class.forName("androidx.preference.Preference\$d", false, cl)

    // ---- dropdown entries setters (visual-preference) ---------------------

    /** The two CharSequence[] setters of the custom dropdown Preference, entries-then-values. */
    fun dropdownSetters(cls: Class<*>): Pair<Method?, Method?> = cached<Pair<Method?, Method?>>(
        "dropdownSetters:${cls.name}"
    ) {
        // A class loaded by the bootstrap loader has no classLoader. The Pair of nulls is
        // non-null, so it stays cached.
        val cl = cls.classLoader ?: return@cached Pair(null, null)
        // Walks from cls up through its superclasses and stops at the first class declaring at
        // least two CharSequence[] -> void methods. All such methods of that class become the
        // candidates.
        val setters = hierarchy(cls).firstNotNullOfOrNull { c ->
            c.declaredMethods.count {
                it.parameterTypes.size == 1 &&
                    it.parameterTypes[0] == Array<CharSequence>::class.java &&
                    it.returnType == Void.TYPE
            }.let { n ->
                if (n >= 2) c.declaredMethods.filter {
                    it.parameterTypes.size == 1 &&
                        it.parameterTypes[0] == Array<CharSequence>::class.java &&
                        it.returnType == Void.TYPE
                }.onEach { m -> m.isAccessible = true }
                else null
            }
        } ?: return@cached Pair(null, null)
        // DexKit data of the declaring class, used to tell the candidates apart by the field each
        // one writes.
        val data = runCatching { bridge?.getClassData(setters.first().declaringClass) }.getOrNull()
        fun fieldBound(field: String, label: String): List<Method> = methodsIn(
            data,
            MethodMatcher.create().paramCount(1)
                .addParamType(Array<CharSequence>::class.java).returnType("void")
                .addUsingField("Lmiuix/preference/DropDownPreference;->$field:[Ljava/lang/CharSequence;"),
            cl,
            label = label,
        )
        // entries is the candidate writing DropDownPreference field f; values writes field g and
        // must differ from entries.
        val entries = fieldBound("f", "dropdown.entries").firstOrNull { it in setters }
        val values = fieldBound("g", "dropdown.values").firstOrNull { it in setters && it != entries }
        if (entries != null && values != null) return@cached entries to values
        // Without field bindings, fall back to name order.
        val named = setters.sortedBy { it.name }
        // Otherwise the candidates are ordered by name, because reflection returns methods in no
        // fixed order; at least two exist here. Example: setters named b and a give entries a and
        // values b.
        named[0] to named[1]
    } ?: Pair(null, null)

    /** The single non-static `(String) void` setter in the dropdown hierarchy. */
    fun dropdownValueSetter(cls: Class<*>): Method? =
        hierarchy(cls).firstNotNullOfOrNull { c ->
            c.declaredMethods.filter {
                // Walking upward, a class qualifies only when it declares exactly one instance
                // (String) void method; classes with none or several are skipped and the walk
                // continues.
                it.parameterTypes.size == 1 && it.parameterTypes[0] == String::class.java &&
                    it.returnType == Void.TYPE && !Modifier.isStatic(it.modifiers)
            }.singleOrNull()?.apply { isAccessible = true }
        }

    /** The first non-static String field in the dropdown hierarchy. */
    fun dropdownValueField(cls: Class<*>): Field? =
        hierarchy(cls).firstNotNullOfOrNull { c ->
            c.declaredFields.firstOrNull {
                // Takes the first instance String field of the first class that has one.
                // getDeclaredFields returns fields in no particular order, so with several String
                // fields the choice is not fixed.
                !Modifier.isStatic(it.modifiers) && it.type == String::class.java
            }?.apply { isAccessible = true }
        }

    /**
     * The sequence ends after java.lang.Object, whose superclass is null; an interface yields only
     * itself.
     */
    private fun hierarchy(cls: Class<*>): Sequence<Class<*>> =
        generateSequence(cls) { it.superclass }
}
