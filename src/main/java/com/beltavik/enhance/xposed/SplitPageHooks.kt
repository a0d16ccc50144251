/*
 * Patches the host app's screens at runtime so that its "download" and "rank" labels read as
 * in-progress and completed. It also turns the home pager's second page into another instance of
 * the download list fragment, and filters the lists that fragment receives. install is the only
 * entry point, and it runs five independent hook groups. The page-swap hook in hookPageSplit
 * writes the dl_tab argument, and filterSections later reads it through tabOf to choose which of
 * the two submitted lists a page keeps. Host strings are looked up on every callback through
 * hostText rather than captured once when the hooks are installed.
 */
package com.beltavik.enhance.xposed

import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import io.github.libxposed.api.XposedInterface
import java.lang.reflect.Field

object SplitPageHooks {

    /**
     * The page-1 swap writes this Bundle key and tabOf reads it; a fragment without the key reads
     * as 0, so it behaves as the in-progress page.
     */
    private const val ARG_TAB = "dl_tab"          // 0=下载中, 1=已完成（注入的 Fragment Argument）
    /**
     * trimSection compares this value with each item's int field "a", and drops any item whose
     * field equals 6.
     */
    private const val TYPE_COMBINED_HEADER = 6    // 合并卡片类型

    // 完成图标候选资源名（浅色/深色）
    private val ICON_DONE_LIGHT_CANDIDATES = listOf("miuix_action_icon_confirm_light", "miuix_action_icon_immersion_done_light")
    private val ICON_DONE_DARK_CANDIDATES = listOf("miuix_action_icon_confirm_dark", "miuix_action_icon_immersion_done_dark")

    /**
     * Each group runs inside its own runCatching, so if one group fails to resolve or hook, the
     * error is logged and the later groups are still installed.
     */
    fun install(api: XposedInterface, cl: ClassLoader) {
        runCatching { hookTitles(api, cl) }.onFailure { Trace.log("SplitPageHooks titles FAIL: $it") }
        runCatching { hookXunleiIcon(api, cl) }.onFailure { Trace.log("SplitPageHooks Xunlei icon FAIL: $it") }
        runCatching { hookXunleiTitleText(api, cl) }.onFailure { Trace.log("SplitPageHooks Xunlei text FAIL: $it") }
        runCatching { hookPageSplit(api, cl) }.onFailure { Trace.log("SplitPageHooks split FAIL: $it") }
        runCatching { hookListTrimming(api, cl) }.onFailure { Trace.log("SplitPageHooks trimming FAIL: $it") }
        Trace.log("SplitPageHooks installed")
    }

    // 隐藏主界面工具栏左上角原图标：homeActionBarMethod 执行后把该 ImageView 置为 GONE。
    private fun hookXunleiIcon(api: XposedInterface, cl: ClassLoader) {
        // If the controller or its action-bar method cannot be resolved, no icon hook is
        // installed.
        val c = HostResolvers.homeController(cl) ?: return
        val m = HostResolvers.homeActionBarMethod(c) ?: return
        // This field may be null, and then the hook still runs but hides nothing.
        val f = HostResolvers.fieldByType(c, "android.widget.ImageView")  // 左侧图标视图
        api.hook(m).intercept { chain ->
            val r = chain.proceed()
            // The view is hidden only after proceed(), so the original method has already set the
            // view up before it is forced to GONE; the original result r is returned unchanged.
            runCatching { (f?.get(chain.thisObject) as? View)?.visibility = View.GONE }
                .onFailure { Trace.log("hide Xunlei icon FAIL: $it") }
            r
        }
        Trace.log("Xunlei toolbar icon hook installed (${c.simpleName}.${m.name})")
    }

    // 隐藏标题委托类中的原标题 TextView：各可见性方法执行后将其置为 GONE。
    private fun hookXunleiTitleText(api: XposedInterface, cl: ClassLoader) {
        // The delegate class is optional, and when it is absent the step is only logged.
        val c = HostResolvers.xunleiTitleDelegate(cl)
        if (c == null) {
            Trace.log("xunlei title text: 宿主无 DownloadListDelegate（本版本无此文案）")
            return
        }
        val f = HostResolvers.xunleiTitleField(c)
        if (f == null) { Trace.log("xunlei title text: TextView 字段未解析"); return }
        val methods = HostResolvers.xunleiVisibilityMethods(cl, c)
        if (methods.isEmpty()) { Trace.log("xunlei title text: 无可见性方法"); return }
        // The same field is hidden after each resolved visibility method, so whichever of them
        // runs last, the TextView ends up GONE.
        for (m in methods) {
            api.hook(m).intercept { chain ->
                val r = chain.proceed()
                runCatching { (f.get(chain.thisObject) as? View)?.visibility = View.GONE }
                    .onFailure { Trace.log("hide xunlei title FAIL: $it") }
                r
            }
        }
        Trace.log("xunlei title text hidden (${c.simpleName}: ${methods.map { it.name }})")
    }

    /** 标题、底部分页与菜单文案改名：`下载`→下载中、`排行`→已完成。 */
    private fun hookTitles(api: XposedInterface, cl: ClassLoader) {
        // 不缓存：每次回调时再取宿主文案。
        val inProcess: () -> String? = { hostText(cl, "download_in_process") }
        // Both suppliers return null while the host context or the resource is unavailable, and
        // callers then leave the text as it is.
        val complete: () -> String? = { hostText(cl, "download_complete") }

        // 下载列表标题：ActionBar 顶部随分页变化显示 下载中/已完成。
        val controller = HostResolvers.homeController(cl)
        // The tab-title hook is installed only when both the controller and its tab-select method
        // resolve; otherwise only a log line is written.
        val tabSelect = controller?.let { HostResolvers.homeTabSelectMethod(it) }
        if (controller != null && tabSelect != null) {
            val tabField = HostResolvers.homePageField(controller)
            val barField = HostResolvers.fieldByType(controller, "miuix.appcompat.app.ActionBar")
            api.hook(tabSelect).intercept { chain ->
                val r = chain.proceed()
                runCatching {
                    val host = chain.thisObject ?: return@runCatching
                    // If the page field is unresolved the position defaults to 0, so the title
                    // falls back to the in-progress text.
                    val pos = tabField?.getInt(host) ?: 0
                    val bar = barField?.get(host) ?: return@runCatching
                    // For example, pos 1 selects the completed text, and pos 0 or any other value
                    // selects the in-progress text.
                    val title = if (pos == 1) complete() else inProcess()
                    // setTitle is looked up on the bar's runtime class through getMethod, so it
                    // must be public; a null title means the bar keeps whatever title the original
                    // method set.
                    if (title != null) bar.javaClass.getMethod("setTitle", CharSequence::class.java).invoke(bar, title)
                }.onFailure { Trace.log("tab title FAIL: $it") }
                r
            }
            Trace.log("tab title hook installed (${controller.simpleName}.${tabSelect.name})")
        } else {
            Trace.log("tab title: controller/tabSelect not resolved")
        }

        // hook ActionBarView.setTitle(CharSequence)，把最终显示文本换成目标名。
        runCatching {
            val viewCls = Class.forName("miuix.appcompat.internal.app.widget.ActionBarView", false, cl)
            val m = viewCls.getDeclaredMethod("setTitle", CharSequence::class.java)
            // Every title that reaches this view goes through renameTitleArg, which replaces only
            // an exact match of the host "download" or "rank" text, so other pages keep their
            // titles.
            api.hook(m).intercept { chain -> renameTitleArg(chain, cl) }
            Trace.log("actionbar title render hook installed (${viewCls.name}.setTitle)")
        }.onFailure { Trace.log("actionbar title render hook FAIL: ${it.javaClass.simpleName} $it") }

        // 底部分页文字：优先 setTitle，退而 setText（参数为 CharSequence）。
        for (cname in listOf("miuix.navigator.navigation.b", "miuix.bottomnavigation.x")) {
            runCatching {
                val c = Class.forName(cname, false, cl)
                // Only a method taking exactly one CharSequence qualifies, and setText is searched
                // only when no such setTitle exists.
                val m = c.declaredMethods.firstOrNull {
                    it.name == "setTitle" && it.parameterTypes.size == 1 &&
                        it.parameterTypes[0] == CharSequence::class.java
                } ?: c.declaredMethods.firstOrNull {
                    it.name == "setText" && it.parameterTypes.size == 1 &&
                        it.parameterTypes[0] == CharSequence::class.java
                } ?: run { Trace.log("bottom tab label: $cname 无 setTitle/setText"); return@runCatching }
                api.hook(m).intercept { chain -> renameTitleArg(chain, cl) }
                Trace.log("bottom tab label hook installed (${c.name}.${m.name})")
            }.onFailure { Trace.log("bottom tab label hook skipped ($cname): ${it.javaClass.simpleName}") }
        }

        // 菜单项文案：inflate 后按 id 改标题，并给 action_page_5 换图标。
        for (cname in listOf("miuix.navigator.navigation.h", "android.view.MenuInflater")) {
            runCatching {
                val c = Class.forName(cname, false, cl)
                val m = c.getDeclaredMethod("inflate", Int::class.javaPrimitiveType,
                    Class.forName("android.view.Menu", false, cl))
                api.hook(m).intercept { chain ->
                    val r = chain.proceed()
                    // Argument 1 of inflate(int, Menu) is the menu, and it already holds its items
                    // here because the original inflate has run.
                    renameMenuItems(chain.getArg(1), cl)
                    r
                }
                Trace.log("bottom nav menu rename hook installed ($cname.inflate)")
            }.onFailure { Trace.log("menu inflate hook FAIL ($cname): $it") }
        }

        // actionbar 分页 Tab：hook setText(I)，按字符串资源 id 改名；两个实现类都尝试。
        runCatching {
            // This counts the classes actually hooked, so that a single log line can report when
            // neither implementation resolved.
            var hooked = 0
            for (cname in listOf(
                "miuix.appcompat.internal.app.widget.ActionBarImpl\$TabImpl",
                "androidx.appcompat.app.y\$e",
            )) {
                runCatching {
                    val c = Class.forName(cname, false, cl)
                    val m = c.getDeclaredMethod("setText", Int::class.javaPrimitiveType)
                    api.hook(m).intercept { chain ->
                        val r = chain.proceed()
                        runCatching {
                            // The resource ids are resolved again on every call instead of being
                            // cached at install time.
                            val resId = chain.getArg(0) as Int
                            // For example, setText(id of "download") maps to the id of
                            // "download_in_process", setText(id of "rank") maps to the id of
                            // "download_complete", and any other id maps to 0.
                            val target = when (resId) {
                                HostResolvers.resId(cl, "download", "string") -> HostResolvers.resId(cl, "download_in_process", "string")
                                HostResolvers.resId(cl, "rank", "string") -> HostResolvers.resId(cl, "download_complete", "string")
                                else -> 0
                            }
                            if (target != 0) {
                                // This nested call passes through the same hook again, but its
                                // argument is already a target id, which maps to 0 there, so the
                                // chain stops after one level.
                                c.getMethod("setText", Int::class.javaPrimitiveType).invoke(chain.thisObject, target)
                            }
                        }.onFailure { Trace.log("actionbar tab rename FAIL: $it") }
                        r
                    }
                    hooked++
                    Trace.log("actionbar tab rename hook installed ($cname.setText)")
                }.onFailure { Trace.log("actionbar tab hook skipped ($cname): ${it.javaClass.simpleName}") }
            }
            if (hooked == 0) Trace.log("actionbar tab: no setText(I) implementation resolved")
        }.onFailure { Trace.log("actionbar tab hook FAIL: $it") }
    }

    /** 菜单项改名：action_page_4→下载中，action_page_5→已完成 + 图标。 */
    private fun renameMenuItems(menu: Any?, cl: ClassLoader) {
        // A null menu is ignored.
        menu ?: return
        runCatching {
            val id4 = HostResolvers.resId(cl, "action_page_4", "id")
            val id5 = HostResolvers.resId(cl, "action_page_5", "id")
            val strInProcess = HostResolvers.resId(cl, "download_in_process", "string")
            val strComplete = HostResolvers.resId(cl, "download_complete", "string")
            // If either target string id is 0, the method returns before touching any item, so no
            // item is renamed and no icon is set.
            if (strInProcess == 0 || strComplete == 0) {
                Trace.log("renameMenu: 文案资源未解析（宿主 Context 未就绪）")
                return
            }
            // findItem is looked up on the menu's runtime class, and setTitle is looked up on
            // MenuItem loaded from that same class loader.
            val findItem = menu.javaClass.getMethod("findItem", Int::class.javaPrimitiveType)
            val menuItemCls = Class.forName("android.view.MenuItem", false, menu.javaClass.classLoader)
            val setTitle = menuItemCls.getMethod("setTitle", Int::class.javaPrimitiveType)
            val item4 = findItem.invoke(menu, id4)
            // setTitle returning null counts as a failure just like a missing item, and either
            // case is only logged, so item 5 is still processed.
            if (item4 == null || setTitle.invoke(item4, strInProcess) == null) {
                Trace.log("renameMenu: action_page_4 未找到 (menu=${menu.javaClass.name})")
            }
            // Without action_page_5 the method returns at this point, before loading any icon.
            val item5 = findItem.invoke(menu, id5) ?: return
            setTitle.invoke(item5, strComplete)
            // 图标：从菜单对象的 Context 字段取 Context，按浅/深主题选图。
            val ctx = runCatching {
                // Walks from the menu's class up through its superclasses and takes the first
                // declared field whose declared type is exactly android.content.Context.
                val f = generateSequence(menu.javaClass) { it.superclass }
                    .flatMap { it.declaredFields.asSequence() }
                    .firstOrNull { it.type.name == "android.content.Context" }
                f?.isAccessible = true
                f?.get(menu)
            }.getOrNull() as? Context
            if (ctx != null) {
                // Night mode is read from the context's uiMode bits; if reading it fails, the
                // light icon is chosen.
                val dark = runCatching {
                    (ctx.resources.configuration.uiMode and
                        Configuration.UI_MODE_NIGHT_MASK) ==
                        Configuration.UI_MODE_NIGHT_YES
                }.getOrDefault(false)
                // 仅从模块取，模块无资源则不换图
                val icon = loadModuleIcon(ctx, if (dark) "dl_icon_done_dark" else "dl_icon_done_light")
                // When the module has no such drawable, the item keeps the icon the host gave it.
                if (icon != null) {
                    menuItemCls.getMethod("setIcon", Drawable::class.java).invoke(item5, icon)
                }
            }
        }.onFailure { Trace.log("menu items rename FAIL: $it") }
    }

    /** 从模块 APK 的 drawable 资源加载图标；取不到返回 null。 */
    private fun loadModuleIcon(ctx: Context, name: String): Drawable? = runCatching {
        // CONTEXT_IGNORE_SECURITY lets the module's own resources be opened from inside the host
        // process; if that package is not installed, the exception is caught and null is returned.
        val mod = ctx.createPackageContext("io.github.devuser.dlmanagerenhance", Context.CONTEXT_IGNORE_SECURITY)
        val id = mod.resources.getIdentifier(name, "drawable", "io.github.devuser.dlmanagerenhance")
        // getIdentifier returns 0 for an unknown name, and that case gives null without calling
        // getDrawable.
        if (id == 0) null else mod.getDrawable(id)
    }.onFailure { Trace.log("loadModuleIcon FAIL: $it") }.getOrNull()

    /**
     * 把标题/分页的 `下载`、`排行` 渲染文本整串替换为 `下载中`、`已完成`。
     * 输入若命中原串则换成对应目标；否则放行（不影响正常页面）。
     */
    private fun renameTitleArg(chain: XposedInterface.Chain, cl: ClassLoader): Any? {
        // All four host strings are fetched on every call, and when there is no match the original
        // argument goes through untouched by calling proceed() with no arguments.
        val original = mapText(
            chain.getArg(0),
            hostText(cl, "download"), hostText(cl, "download_in_process"),
            hostText(cl, "rank"), hostText(cl, "download_complete"),
        ) ?: return chain.proceed()
        Trace.log("title/tab rename: ${chain.getArg<Any?>(0)} -> $original")
        // proceed(original) runs the hooked setter with the replacement text in place of argument
        // 0.
        return chain.proceed(original)
    }

    /** 按资源名取宿主字符串；取不到返回 null。 */
    private fun hostText(cl: ClassLoader, name: String): String? {
        // Returns null, without an exception, while the host context is unavailable.
        val ctx = HostResolvers.hostContext(cl) ?: return null
        val id = HostResolvers.resId(cl, name, "string")
        // A resource id of 0 means the name was not found, and a failing getString also gives
        // null.
        return if (id == 0) null else runCatching { ctx.getString(id) }.getOrNull()
    }

    /** 该串为宿主『下载』→返回目标名；为『排行』→返回目标名；否则 null（不改）。 */
    private fun mapText(
        arg: Any?,
        hostDownload: String?, targetDownloading: String?,
        hostRank: String?, targetDownloaded: String?,
    ): String? {
        arg ?: return null
        // Matching is done on the whole toString() of the argument, so a Spannable matches only if
        // its plain text is an exact match.
        val str = arg.toString()
        // A null target disables its rule, and a null host string can never equal a non-null str,
        // so an unresolved resource changes nothing.
        if (targetDownloading != null && str == hostDownload) return targetDownloading
        if (targetDownloaded != null && str == hostRank) return targetDownloaded
        return null
    }

    /**
     * Swaps the rank fragment on page 1 for a list fragment tagged dl_tab=1, then hooks every list
     * submit method so that each page keeps only its own list.
     */
    private fun hookPageSplit(api: XposedInterface, cl: ClassLoader) {
        val controller = HostResolvers.homeController(cl)
        val adapter = controller?.let { HostResolvers.homePagerAdapter(it) }
        val assign = adapter?.let { HostResolvers.adapterInsertMethod(it) }
        val listCls = HostResolvers.homeListFragment(cl)    // 下载列表 Fragment
        val rankCls = HostResolvers.rankFragment(cl)        // 宿主排行 Fragment（页1 原占位）
        // rankCls is optional, but the adapter, the insert method and the list fragment class are
        // all required for the swap.
        if (adapter == null || assign == null || listCls == null) {
            Trace.log("page split: adapter/list not resolved"); return
        }

        // 把页1 的排行 Fragment 换成带 dl_tab=1 的下载列表 Fragment。
        val listAccessor = HostResolvers.adapterList(adapter)
        // The hooked method receives (position, fragment), and the swap happens only after the
        // original has stored the host's fragment.
        api.hook(assign).intercept { chain ->
            val r = chain.proceed()   // 先执行原方法 (position, fragment)
            runCatching {
                val position = chain.getArg(0) as Int
                val fragment = chain.getArg<Any?>(1) ?: return@runCatching
                // With rankCls resolved, only a rank fragment at position 1 is replaced; without
                // it, any fragment at position 1 is replaced.
                if (position != 1 || (rankCls != null && !rankCls.isInstance(fragment))) return@runCatching
                // The list fragment class needs a public no-argument constructor.
                val dlFrag = listCls.getConstructor().newInstance()
                val args = Bundle().apply { putInt(ARG_TAB, 1) }
                // Arguments are set through Fragment.setArguments loaded from the host class
                // loader, so that the dl_tab=1 value can be read back in tabOf.
                Class.forName("androidx.fragment.app.Fragment", false, cl)
                    .getMethod("setArguments", Bundle::class.java).invoke(dlFrag, args)
                // 旧占位优先取索引 1，否则 indexOf 查找后替换。
                val list = listAccessor?.invoke(null, chain.thisObject) as? MutableList<Any?>
                if (list != null) {
                    // Slot 1 is checked by identity first, and otherwise indexOf searches the list
                    // by equals; for example, with the list [home, rank], rank is found at 1.
                    val idx = if (list.size > 1 && list[1] === fragment) 1 else list.indexOf(fragment)
                    if (idx >= 0) {
                        list[idx] = dlFrag
                        Trace.log("page1 swapped: ${rankCls?.simpleName} -> ${listCls.simpleName}(dl_tab=1)")
                    } else Trace.log("page1 swap: slot not found (size=${list.size})")
                } else Trace.log("page1 swap: adapter list accessor missing")
            }.onFailure { Trace.log("page1 swap FAIL: $it") }
            r
        }
        Trace.log("page1 swap hook installed (${adapter.simpleName}.${assign.name})")

        // 按 dl_tab 分流 submit 的两份列表，并剔除段标题与合并卡片。
        val submits = HostResolvers.listSubmitMethods(cl)
        // Without a submit method, the page swap above still applies, but both pages would show
        // unfiltered data.
        if (submits.isEmpty()) { Trace.log("section filter: submit method not resolved"); return }
        for (submit in submits) {
            api.hook(submit).intercept { chain ->
                filterSections(cl, chain)
            }
            Trace.log("section filter hook installed (${submit.declaringClass.name}.${submit.name})")
        }
    }

    /** 按 dl_tab 过滤 submit 参数：页0 只保留参数1 的列表，其余页只保留参数2 的列表。args = [fragment, list1, list2]。 */
    private fun filterSections(loader: ClassLoader, chain: XposedInterface.Chain): Any? {
        // The arguments are copied, so the rewrites below change only the arguments passed to
        // proceed.
        val args = chain.args.toMutableList()
        val handled = runCatching {
            val tab = tabOf(args.getOrNull(0))
            val l1 = args.getOrNull(1) as? List<*>
            val l2 = args.getOrNull(2) as? List<*>
            // If either list argument is missing or is not a List, the call proceeds with the
            // original arguments.
            if (l1 == null || l2 == null) return@runCatching false
            val sections = sectionTitles(loader)
            // Any tab other than 0 counts as completed, including the dl_tab=1 set by the page
            // swap.
            val completedPage = tab != 0
            val filtered = ArrayList(trimSection(if (completedPage) l2 else l1, sections))
            // For example, when tab is 0, args become [fragment, trimmed l1, empty]; when tab is
            // 1, they become [fragment, empty, trimmed l2].
            args[1] = if (completedPage) ArrayList<Any?>() else filtered
            args[2] = if (completedPage) filtered else ArrayList<Any?>()
            true
        }.onFailure { Trace.log("section filter FAIL: $it") }.getOrDefault(false)
        // handled is false both on an early exit and on any exception, and in both cases the
        // submit runs exactly as the host called it.
        return if (handled) chain.proceed(*args.toTypedArray()) else chain.proceed()
    }

    /** 全部段标题（下载中、已完成）。 */
    private fun sectionTitles(cl: ClassLoader): List<String> =
        listOfNotNull(hostText(cl, "download_in_process"), hostText(cl, "download_complete"))

    /**
     * getArguments is looked up on the fragment's runtime class; a missing Bundle, a missing key
     * or any failure gives 0.
     */
    private fun tabOf(fragment: Any?): Int = runCatching {
        val getArgs = fragment?.javaClass?.getMethod("getArguments")
        (getArgs?.invoke(fragment) as? Bundle)?.getInt(ARG_TAB, 0) ?: 0
    }.getOrDefault(0)

    /** 剔除合并卡片，以及标题字段命中任一段标题的项。 */
    private fun trimSection(list: List<*>, sectionTitles: List<String>): List<Any?> {
        // The result is always a new list, and the input list is never modified.
        val out = ArrayList<Any?>()
        for (item in list) {
            item ?: continue
            // An item lacking an int field "a" gives null here, so it is not treated as a combined
            // card.
            if (intField(item, "a") == TYPE_COMBINED_HEADER) continue
            val title = stringField(item, "c")
            // Titles must equal a section title exactly; an item with no String field "c" is kept.
            if (title != null && sectionTitles.any { it == title }) continue
            out.add(item)
        }
        return out
    }

    /** 沿继承链取 int 实例字段值。 */
    private fun intField(obj: Any, name: String): Int? {
        val f = field(obj, name) ?: return null
        return runCatching { f.getInt(obj) }.getOrNull()
    }

    /** 沿继承链取 String 实例字段值。 */
    private fun stringField(obj: Any, name: String): String? {
        val f = field(obj, name) ?: return null
        return runCatching { f.get(obj) as? String }.getOrNull()
    }

    /** 沿继承链查字段并 setAccessible。 */
    private fun field(obj: Any, name: String): Field? =
        generateSequence(obj.javaClass) { it.superclass }
            .mapNotNull { cls -> runCatching { cls.getDeclaredField(name).apply { isAccessible = true } }.getOrNull() }
            .firstOrNull()

    private fun modelTypeField(list: List<*>): Field? {
        val item = list.firstOrNull { it != null }
        if (item == null) {
            val modelCls = HostResolvers.taskModel(contextClassLoader()) ?: return null
            return HostResolvers.modelField(modelCls, "a", Int::class.java)
        }
        return runCatching { item.javaClass.getDeclaredField("a").apply { isAccessible = true } }
            .getOrNull()?.takeIf { it.type == Int::class.javaPrimitiveType }
    }

    /** 宿主 Context 的类加载器；取不到回落系统类加载器。 */
    private fun contextClassLoader(): ClassLoader {
        return runCatching { HostResolvers.hostContext(moduleLoader())?.classLoader }.getOrNull()
            ?: ClassLoader.getSystemClassLoader()
    }

    private fun moduleLoader(): ClassLoader = SplitPageHooks::class.java.classLoader!!

    private fun moduleText(cl: ClassLoader, resId: Int): String? =
        HostResolvers.hostContext(cl)?.let { runCatching { it.getString(resId) }.getOrNull() }

    /**
     * 移除列表空状态中的操作按钮，并隐藏合并卡片的「更多」按钮。
     */
    private fun hookListTrimming(api: XposedInterface, cl: ClassLoader) {
        // 排行空状态按钮：相关方法直接返回 false，不执行原方法。
        runCatching {
            val methods = HostResolvers.rankButtonMethods(cl)
            if (methods.isEmpty()) Trace.log("rank button: viewholder.k.k not resolved")
            for (bindAction in methods) {
                // The interceptor returns false without calling proceed, so the original method
                // body never runs.
                api.hook(bindAction).intercept { false }
                Trace.log("rank empty-state button hidden (${bindAction.declaringClass.name}.${bindAction.name})")
            }
        }.onFailure { Trace.log("rank button hook FAIL: $it") }

        // 下载列表空状态方法执行后，把按钮字段对应的视图置为 GONE。
        runCatching {
            // Both the fragment class and its empty-state method must resolve before anything is
            // hooked.
            val listCls = HostResolvers.homeListFragment(cl)
            val bindEmpty = listCls?.let { HostResolvers.listEmptyStateMethod(it) }
            if (listCls != null && bindEmpty != null) {
                // 安装时未解析到字段则在每次回调时重新解析。
                val buttonField = HostResolvers.listButtonField(listCls)
                api.hook(bindEmpty).intercept { chain ->
                    val r = chain.proceed()
                    runCatching {
                        // Once the field resolves at install time it is reused, and otherwise it
                        // is looked up again on each call until it resolves.
                        val f = buttonField ?: HostResolvers.listButtonField(listCls)
                        (f?.get(chain.thisObject) as? View)?.visibility = View.GONE
                    }.onFailure { Trace.log("rank button hide FAIL: $it") }
                    r
                }
                Trace.log("rank empty-state button hidden (${listCls.simpleName}.${bindEmpty.name})")
            }
        }.onFailure { Trace.log("empty-state hook FAIL: $it") }

        // 隐藏合并卡片的「更多」按钮（id more_button）：bind 执行后在 itemView 中查找并置为 GONE。
        runCatching {
            val taskModel = HostResolvers.taskModel(cl)
            if (taskModel != null) {
                // The id is resolved once at install time and is captured by every bind hook
                // installed below.
                val moreButtonId = HostResolvers.resId(cl, "more_button", "id", 0x7F0A0291)
                // No bind hook is installed unless the task model class resolves first.
                val combinedBinds = HostResolvers.combinedCardBindMethods(cl, taskModel)
                if (combinedBinds.isEmpty()) {
                    Trace.log("more button: bind method not resolved")
                } else {
                    for (bind in combinedBinds) {
                        api.hook(bind).intercept { chain ->
                            val r = chain.proceed()
                            runCatching {
                                val holder = chain.getArg<Any?>(0)
                                // itemView is read as a public field of the holder passed as
                                // argument 0; a missing view or id leaves the card unchanged.
                                val itemView = holder?.javaClass?.getField("itemView")?.get(holder)
                                (itemView as? View)?.findViewById<View>(moreButtonId)?.visibility = View.GONE
                            }.onFailure { Trace.log("more button hide FAIL: $it") }
                            r
                        }
                    }
                    Trace.log("more button hidden (${combinedBinds.size} holders)")
                }
            }
        }.onFailure { Trace.log("more button hook FAIL: $it") }
    }
}
