package com.beltavik.enhance.xposed

import android.app.Activity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.RelativeLayout
import io.github.libxposed.api.XposedInterface

/**
 * Task detail page hooks: injects an [AbPartPanel] below the title card of the
 * detail page and intercepts opening of APK files.
 */
object TaskDetailHooks {

    private const val CLS_TASK_DETAIL = "com.android.providers.downloads.ui.activity.DownloadTaskDetailActivity"

    fun install(api: XposedInterface, cl: ClassLoader) {
        runCatching { hookTaskBind(api, cl) }.onFailure { Trace.log("task detail bind hook FAIL: $it") }
        runCatching { hookApkOpen(api, cl) }.onFailure { Trace.log("APK open hook FAIL: $it") }
        Trace.log("TaskDetailHooks installed (no UI injection)")
    }

    /**
     * Hooks the detail page's bind methods. After the original call, reads the task id
     * from the bound model and injects (once) a part panel under the title card, then
     * binds it to that task.
     */
    private fun hookTaskBind(api: XposedInterface, cl: ClassLoader) {
        // initialize=false loads the class without running its static initializers.
        val detail = Class.forName(CLS_TASK_DETAIL, false, cl)
        // Without the model class, neither the task id nor the bind methods can be found, so
        // nothing is hooked.
        val model = HostResolvers.taskModel(cl) ?: run { Trace.log("task detail: model not resolved"); return }
        // If this field is not found, taskId stays null and no panel is injected. The bind is
        // still logged.
        val taskIdField = HostResolvers.modelField(model, "b", Long::class.java)
        val methods = HostResolvers.detailBindMethods(detail, model)
        if (methods.isEmpty()) { Trace.log("task detail: bind method not resolved"); return }

        for (m in methods) {
            api.hook(m).intercept { chain ->
                val r = chain.proceed()
                val self = chain.getArg<Any?>(0)
                val taskId: Long? = if (taskIdField != null) runCatching { taskIdField.getLong(self) }.getOrNull() else null
                // Any failure here is only logged. The original result r is always returned.
                runCatching {
                    val activity = chain.thisObject as? Activity ?: return@runCatching
                    val tid = taskId ?: return@runCatching
                    // Find the title card: item_title_card
                    val tagId = HostResolvers.resId(cl, "item_title_card", "id")
                    if (tagId == 0) { Trace.log("part panel: item_title_card not resolved"); return@runCatching }
                    val wrap = activity.findViewById<RelativeLayout>(tagId)
                    if (wrap == null) { Trace.log("part panel: title view not found (id=$tagId)"); return@runCatching }

                    val marker = "dlm_ab_part_panel"
                    // The tag marks the card as already wrapped, so later binds reuse the panel
                    // instead of nesting another one.
                    var panel = wrap.findViewWithTag<AbPartPanel>(marker)
                    if (panel == null) {
                        // Move existing title card content into a new RelativeLayout.
                        val movedCard = RelativeLayout(activity).apply { id = View.generateViewId() }
                        // Always taking index 0 keeps the children in order. Each child moves with
                        // its own layout params.
                        while (wrap.childCount > 0) {
                            val child = wrap.getChildAt(0)
                            val childLp = child.layoutParams
                            wrap.removeViewAt(0)
                            movedCard.addView(child, childLp)
                        }
                        val container = LinearLayout(activity).apply {
                            orientation = LinearLayout.VERTICAL
                            addView(movedCard, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
                            panel = AbPartPanel(activity).apply { tag = marker }
                            addView(panel, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
                        }
                        // The card now has one child: a vertical container with the old content on
                        // top and the panel below, both match_parent wide and wrap_content high.
                        wrap.addView(container, RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
                    }
                    panel.bind(tid)
                }.onFailure { Trace.log("part panel injection failed", it) }

                Trace.log("task detail bind taskId=$taskId method=${m.name} cls=${self?.javaClass?.name}")
                r
            }
            Trace.log("task detail bind hook installed (${detail.simpleName}.${m.name})")
        }
    }

    /**
     * Intercepts opening a file: for a .apk path or the APK mime type the original
     * method is skipped and false is returned.
     */
    private fun hookApkOpen(api: XposedInterface, cl: ClassLoader) {
        val model = HostResolvers.taskModel(cl) ?: return
        val h = HostResolvers.apkOpenMethod(cl, model)
        if (h == null) { Trace.log("APK open: method not resolved"); return }
        val pathField = HostResolvers.modelField(model, "i", String::class.java)
        val mimeField = HostResolvers.modelField(model, "g", String::class.java)
        api.hook(h).intercept { chain ->
            val taskModel = chain.getArg<Any?>(1)
            // Any read failure counts as not handled, so the original open runs.
            val handled = runCatching {
                val path = pathField?.get(taskModel) as? String
                val mime = mimeField?.get(taskModel) as? String
                // Matching ignores case, so "app.APK" matches. A null path or mime never matches.
                path?.endsWith(".apk", true) == true ||
                    mime.equals("application/vnd.android.package-archive", true)
            }.getOrDefault(false)
            if (handled) false else chain.proceed()   // .apk short-circuit: skip original, return false
        }
        Trace.log("APK file open hook installed (${h.declaringClass.name}.${h.name})")
    }

}
