/*
 * Shows a label and a segmented progress bar for one download task, refreshed once a second while
 * the view is attached. A Tick runnable on the main looper asks the downloads content provider for
 * the task's parts on a common-pool thread. It then posts the Bundle back to update, which either
 * hides the panel or hands the arrays to PartsDrawable. bind and detach bump generation so that
 * replies for an older task or window are discarded, and inFlight keeps at most one provider call
 * outstanding.
 */
package com.beltavik.enhance.xposed

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import java.util.concurrent.ForkJoinPool

/** Per-part progress bar for a download task, polled from the downloads provider. */
class AbPartPanel(context: Context) : LinearLayout(context) {

    private val label = TextView(context).apply { textSize = 13f; setTextColor(0xFF888888.toInt()) }
    private val partsDrawable = PartsDrawable()
    /**
     * Only a ProgressBar receives partsDrawable. PartsDrawable ignores the level, so progress is
     * pinned at max and the actual fill comes from setData.
     */
    private val bar: View = createBar().apply {
        if (this is ProgressBar) {
            isIndeterminate = false
            max = 1000
            progress = 1000
            progressDrawable = partsDrawable
        }
    }
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A value of -1 means unbound; Tick stops rescheduling itself while hostId is negative.
     */
    private var hostId = -1L
    /**
     * Bumped by bind and onDetachedFromWindow; a provider reply is applied only if the generation
     * captured before the call still matches.
     */
    private var generation = 0
    /**
     * Touched only on the main thread: set before a provider call and cleared when its reply is
     * posted back, so calls never overlap.
     */
    private var inFlight = false
    private val worker = ForkJoinPool.commonPool()
    private val tick = Tick()
    private val density = resources.displayMetrics.density
    private val barHeight = (4 * density).toInt()

    init {
        orientation = VERTICAL
        visibility = View.GONE
        setPadding(0, (12 * density).toInt(), 0, 0)
        addView(label, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        val barParams = LayoutParams(LayoutParams.MATCH_PARENT, barHeight)
        barParams.topMargin = (8 * density).toInt()
        addView(bar, barParams)
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
        ).also {
            it.leftMargin = (16 * density).toInt()
            it.rightMargin = (16 * density).toInt()
        }
    }

    /**
     * Tries the miuix progress bar by reflection through its (Context, AttributeSet) constructor;
     * any failure, including a missing class, falls back to the platform horizontal ProgressBar.
     */
    private fun createBar(): View = try {
        val cls = Class.forName("miuix.androidbasewidget.widget.ProgressBar")
        cls.getConstructor(Context::class.java, AttributeSet::class.java)
            .newInstance(context, null) as View
    } catch (e: Throwable) {
        ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
    }

    fun bind(id: Long) {
        // Rebinding the same id is a no-op, so the running polling chain is neither reset nor
        // hidden.
        if (hostId == id) return
        hostId = id
        generation++
        visibility = View.GONE
        // Removing before posting leaves a single Tick chain; while detached, onAttachedToWindow
        // starts the chain instead.
        handler.removeCallbacks(tick)
        if (isAttachedToWindow) handler.post(tick)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Clears any queued Tick so that reattaching never doubles the once-a-second polling.
        handler.removeCallbacks(tick)
        handler.post(tick)
    }

    override fun onDetachedFromWindow() {
        handler.removeCallbacks(tick)
        // Invalidates a call already in flight so its reply is not applied to a detached view.
        generation++
        super.onDetachedFromWindow()
    }

    private fun update(b: Bundle?) {
        // A null Bundle comes from a failed provider call; both a null Bundle and found=false hide
        // the panel.
        if (b == null || !b.getBoolean("found")) {
            visibility = View.GONE
            return
        }
        val starts = b.getLongArray("starts") ?: LongArray(0)
        val ends = b.getLongArray("ends") ?: LongArray(0)
        val currents = b.getLongArray("currents") ?: LongArray(0)
        val statuses = b.getIntArray("statuses") ?: IntArray(0)
        // All four arrays index the same parts, so any length mismatch hides the panel rather than
        // letting draw index past the end of a shorter array.
        if (starts.size != ends.size || starts.size != currents.size || starts.size != statuses.size) {
            visibility = View.GONE
            return
        }
        visibility = View.VISIBLE
        // Update the host's task_name view with the display name
        val displayName = b.getString("display_name")
        if (displayName != null) {
            val act = context as? Activity
            // The name goes into the host activity's task_name view, looked up by id name in the
            // context's package; a non-Activity context skips this step.
            val nameId = resources.getIdentifier("task_name", "id", context.packageName)
            if (act != null) {
                val tv = act.findViewById<TextView?>(nameId)
                tv?.text = displayName
            }
        }
        val completed = b.getBoolean("completed")
        val active = b.getInt("active")
        val configured = b.getInt("configured")
        // Shows the active and configured thread counts plus the number of parts.
        label.text = "线程：${active} 活跃 / ${configured} 设置 · ${starts.size} 分段"
        partsDrawable.setData(starts, ends, currents, statuses, completed)
        (bar as? ProgressBar)?.invalidate()
    }

    /** Paints per-part rectangles; width ∝ part length, fill ∝ part own progress. */
    private class PartsDrawable : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val clip = Path()
        private var starts = LongArray(0)
        private var ends = LongArray(0)
        private var currents = LongArray(0)
        private var states = IntArray(0)
        private var completed = false

        fun setData(s: LongArray, e: LongArray, c: LongArray, t: IntArray, comp: Boolean) {
            starts = s
            ends = e
            currents = c
            states = t
            completed = comp
            invalidateSelf()
        }

        override fun draw(canvas: Canvas) {
            val b = bounds
            if (b.isEmpty) return
            // Using half the height as the corner radius gives pill-shaped ends; the clip path
            // below rounds the part rectangles the same way.
            val r = b.height() / 2f
            paint.color = BG
            canvas.drawRoundRect(
                b.left.toFloat(), b.top.toFloat(),
                b.right.toFloat(), b.bottom.toFloat(), r, r, paint
            )
            if (starts.isEmpty()) return
            clip.reset()
            clip.addRoundRect(
                b.left.toFloat(), b.top.toFloat(),
                b.right.toFloat(), b.bottom.toFloat(), r, r, Path.Direction.CW
            )
            canvas.save()
            canvas.clipPath(clip)
            // Part ranges are inclusive: start 0 and end 99 give length 100, and an end before its
            // start counts as 0.
            val lengths = LongArray(starts.size) { i ->
                if (ends[i] >= starts[i]) ends[i] - starts[i] + 1L else 0L
            }
            val total = lengths.sum().toDouble()
            if (completed) {
                // Task finished: paint whole bar in green
                paint.color = COLOR_DONE
                canvas.drawRect(b, paint)
            } else if (total > 0) {
                // x is the running sum of lengths, so each part's width share equals its length
                // share. For example, lengths 100 and 300 on a 400 px bar span 0–100 and 100–400.
                var x = 0.0
                for (i in starts.indices) {
                    val start = b.left + (b.width() * x / total).toFloat()
                    x += lengths[i]
                    val end = b.left + (b.width() * x / total).toFloat()
                    // Done parts fill fully. Other parts fill by how far current is past start,
                    // clamped to 0..1; start 0, current 50 and length 100 fill half the part's
                    // width.
                    val fillFrac = if (completed || states[i] == STATUS_DONE) 1f
                    else {
                        val len = lengths[i]
                        if (len > 0) {
                            ((currents[i] - starts[i]).toFloat() / len).coerceIn(0f, 1f)
                        } else 0f
                    }
                    val stateColor = when (states[i]) {
                        STATUS_DONE -> COLOR_DONE
                        STATUS_FAILED -> COLOR_FAILED
                        STATUS_CONNECTING -> COLOR_CONNECTING
                        else -> COLOR_RUNNING  // default + STATUS_RUNNING
                    }
                    paint.color = stateColor
                    val width = end - start
                    val fillEnd = start + width * fillFrac
                    // Fills narrower than half a pixel are skipped.
                    if (fillEnd > start + 0.5f) {
                        canvas.drawRect(start, b.top.toFloat(), fillEnd, b.bottom.toFloat(), paint)
                    }
                }
            }
            // Pairs with canvas.save so the rounded clip does not affect later drawing on the same
            // canvas.
            canvas.restore()
        }

        override fun setAlpha(alpha: Int) { paint.alpha = alpha }
        override fun setColorFilter(cf: ColorFilter?) { paint.colorFilter = cf }
        @Deprecated("Deprecated in Java") override fun getOpacity() = PixelFormat.TRANSLUCENT

        private companion object {
            const val STATUS_CONNECTING = 1
            const val STATUS_RUNNING = 2
            const val STATUS_DONE = 3
            const val STATUS_FAILED = 4
            val BG = Color.argb(0x26, 0x80, 0x80, 0x80)
            val COLOR_RUNNING = Color.rgb(0x21, 0x96, 0xF3)
            val COLOR_DONE = Color.rgb(0x4C, 0xAF, 0x50)
            val COLOR_CONNECTING = Color.rgb(0xFF, 0xC1, 0x07)
            val COLOR_FAILED = Color.rgb(0xF4, 0x43, 0x36)
        }
    }

    private inner class Tick : Runnable {
        override fun run() {
            // Returning without reposting ends the polling chain; onAttachedToWindow or bind
            // restarts it.
            if (!isAttachedToWindow || hostId < 0) return
            if (!inFlight) {
                inFlight = true
                // Snapshot taken on the main thread and compared again when the reply comes back.
                val g = generation
                val id = hostId
                worker.execute {
                    val result = try {
                        context.contentResolver.call(
                            Uri.parse("content://downloads"),
                            "com.beltavik.enhance.abdm.settings.v1",
                            "parts",
                            Bundle().apply { putLong("host_id", id) }
                        )
                    } catch (t: Throwable) {
                        Trace.log("part panel read failed", t)
                        null
                    }
                    // The reply is applied on the main thread, where view changes are allowed.
                    handler.post {
                        inFlight = false
                        if (g == generation && id == hostId && isAttachedToWindow) {
                            update(result)
                        }
                    }
                }
            }
            // Reposted whether or not a call started, so a slow call only skips updates and never
            // stops the schedule.
            handler.postDelayed(this, 1000L)
        }
    }
}
