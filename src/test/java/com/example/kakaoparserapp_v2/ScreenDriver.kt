/*
 * Finds screen content by walking the semantics trees of the Compose views under the activity's
 * window and under the latest shown dialog. Every reader runs a fresh measure and layout pass
 * first, then lists the nodes. The actions call the nodes' semantics actions or send raw touch
 * events to the owning view. After each action the main looper idles so that recomposition and
 * posted work run. Controllers made by start() are remembered until finish() destroys them.
 */
package com.example.kakaoparserapp_v2

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Reads and drives the Compose screens the way a user does, through semantics and touch events
 * on the activity's Compose view and on a shown dialog's (ui-test is not served).
 */
object ScreenDriver {
    /**
     * Every controller made by start(), kept so that finish() can tear each one down.
     */
    private val started = mutableListOf<ActivityController<*>>()

    /**
     * Moves the paused main looper's clock forward and runs every task that falls due, including
     * recomposition and delayed posts.
     */
    fun idle(seconds: Long = 1) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    }

    /** Starts an activity as the system does and lets its first reload run. */
    fun <T : Activity> start(type: Class<T>, intent: Intent? = null): ActivityController<T> {
        val controller = Robolectric.buildActivity(type, intent).setup()
        started += controller
        idle()
        return controller
    }

    /**
     * Destroys what the test started. MainActivity.refreshTrigger is static, so a composition
     * left alive would reload MessageStore from its old context during the next test.
     */
    fun finish() {
        started.forEach { it.pause().stop().destroy() }
        started.clear()
        idle()
    }

    /** Texts and image descriptions of the screen, one entry a node, top to bottom. */
    fun texts(activity: Activity): List<String> = nodes(activity, merged = false).mapNotNull { (_, node) ->
        text(node) ?: node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString("")
    }

    /** The style the text node showing [text] is laid out with (its colour and font size). */
    fun style(activity: Activity, text: String): TextStyle {
        val (_, node) = nodeShowing(activity, text)
        val results = mutableListOf<TextLayoutResult>()
        // The action fills the list with the node's current text layout, whose input style carries
        // the colour and font size given to the text.
        node.config[SemanticsActions.GetTextLayoutResult].action!!(results)
        return results.first().layoutInput.style
    }

    fun click(activity: Activity, text: String) {
        // Searches the merged tree, where a clickable element's text is merged into the node that
        // carries OnClick.
        val (_, node) = nodes(activity, merged = true)
            .first { (_, node) -> text(node) == text && SemanticsActions.OnClick in node.config }
        node.config[SemanticsActions.OnClick].action!!()
        idle()
    }

    /** Types into the text field whose label or current value is [field]. */
    fun type(activity: Activity, field: String, value: String) {
        // A field matches either by its label text or by its current editable value, so a rename
        // box can be found by the old name.
        val (_, node) = nodes(activity, merged = true).first { (_, node) ->
            SemanticsActions.SetText in node.config && field in listOfNotNull(
                text(node), node.config.getOrNull(SemanticsProperties.EditableText)?.text
            )
        }
        node.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        idle()
    }

    /** Presses on the row showing [text] and drags it by [dy] pixels in small moves. */
    fun drag(activity: Activity, text: String, dy: Float, longPress: Boolean) {
        val (view, node) = nodeShowing(activity, text)
        val x = node.boundsInRoot.center.x
        var y = node.boundsInRoot.center.y
        // One down time is shared by every event, so all events form a single gesture.
        val downTime = SystemClock.uptimeMillis()
        fun send(action: Int) {
            val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0)
            view.dispatchTouchEvent(event)
            event.recycle()
        }
        send(MotionEvent.ACTION_DOWN)
        if (longPress) {
            // Compose times the long press with a real-time delay, not the looper's clock.
            repeat(10) {
                // Ten sleeps of a fifth of the timeout each add up to twice the long-press timeout
                // in real time, with the looper idled after each one.
                Thread.sleep(ViewConfiguration.getLongPressTimeout() / 5L)
                idle()
            }
        }
        // Twenty moves of dy/20 each, for example 4 px each for dy = 80, with 20 ms of looper time
        // between them.
        repeat(20) {
            y += dy / 20
            send(MotionEvent.ACTION_MOVE)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        send(MotionEvent.ACTION_UP)
        idle()
    }

    private fun nodeShowing(activity: Activity, text: String) =
        nodes(activity, merged = false).first { (_, node) -> text(node) == text }

    private fun text(node: SemanticsNode): String? =
        node.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }

    private fun nodes(activity: Activity, merged: Boolean): List<Pair<View, SemanticsNode>> {
        val roots = mutableListOf(activity.window.decorView)
        // Only the most recent dialog is searched, and only while it is showing.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { roots += it.window!!.decorView }
        return roots.mapNotNull { composeView(it) }.flatMap { view ->
            // Compose measures on draw, which no frame here does: lay out what changed first.
            (view as RootForTest).measureAndLayoutForTest()
            val owner = view.semanticsOwner
            // The merged root suits click and typing targets; the unmerged root keeps every text
            // as its own node.
            val root = if (merged) owner.rootSemanticsNode else owner.unmergedRootSemanticsNode
            flatten(root).map { view to it }
        }
    }

    /**
     * Lists the nodes depth-first: a parent comes before its children, and the children keep their
     * semantics order.
     */
    private fun flatten(node: SemanticsNode): List<SemanticsNode> =
        listOf(node) + node.children.flatMap { flatten(it) }

    /**
     * Returns the first RootForTest found depth-first, or null when the tree holds none.
     */
    private fun composeView(view: View): View? = when {
        view is RootForTest -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { composeView(view.getChildAt(it)) }
        else -> null
    }
}
