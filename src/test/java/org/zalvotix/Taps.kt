package org.zalvotix

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.platform.app.InstrumentationRegistry
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.launcher.Launcher

/** A user's hands on an app's Compose screen: what it shows, taps on what reads a text, typing into its fields. */
object Taps {
    /** Every semantics node of [a]'s Compose roots, its own window's, its dialogs' (sheets) and its popups' (drop-down menus), merged as a user sees them. */
    fun nodes(a: Activity): List<SemanticsNode> {
        fun views(v: View): List<View> =
            listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
        // A popup is a window of its own, which only the window manager lists.
        val wm = Class.forName("android.view.WindowManagerGlobal")
            .let { it.getDeclaredField("mViews").apply { isAccessible = true }.get(it.getMethod("getInstance").invoke(null)) as List<*> }
        val windows = listOf(a.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView } +
            wm.filterIsInstance<View>().filter { it.javaClass.simpleName == "PopupLayout" && it.isShown }
        // Each root measures and places what changed first, as Compose's own test rule does: this host
        // draws no frames, and a list lays its items out only when it is measured.
        return windows.flatMap(::views).filterIsInstance<RootForTest>()
            .flatMap { it.measureAndLayoutForTest(); all(it.semanticsOwner.rootSemanticsNode) }
    }

    /** The texts the screen shows, its sheets' included. */
    fun texts(a: Activity): List<String> =
        nodes(a).flatMap { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)
        }

    /** The tappable node that reads [text], else whose icon is named so: the last drawn, or with [first] the first (a page's own before the nav's). */
    fun button(a: Activity, text: String, first: Boolean = false): SemanticsNode? = nodes(a).filter { SemanticsActions.OnClick in it.config }.let { all ->
        fun reads(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == text } == true
        all.filter(::reads)
            .ifEmpty { all.filter { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(text) == true } }
            // A menu item whose texts are a group of their own (a chip's menu) reads them through its child.
            .ifEmpty { all.filter { it.children.any(::reads) } }
    }.let { if (first) it.firstOrNull() else it.lastOrNull() }

    /** Taps [text] once it shows and is enabled (a button waits while the app is busy). */
    fun tap(a: Activity, text: String, first: Boolean = false) {
        until("a button '$text'") { Launcher.settle(100); button(a, text, first)?.config?.contains(SemanticsProperties.Disabled) == false }
        button(a, text, first)!!.config[SemanticsActions.OnClick].action!!.invoke()
        Launcher.settle(500)
    }

    /** Types [text] into the [field]th text field on the screen. */
    fun type(a: Activity, field: Int, text: String) {
        nodes(a).filter { SemanticsActions.SetText in it.config }[field].config[SemanticsActions.SetText].action!!
            .invoke(AnnotatedString(text))
        Launcher.settle(500)
    }

    /** Answers what [a] started for a result (a document picker, the share sheet) as the system does, with [doc];
     *  returns the intent it was started with. */
    fun answer(a: Activity, doc: Uri? = null): Intent {
        val s = shadowOf(a)
        until("a picker") { s.peekNextStartedActivityForResult() != null }
        val asked = s.nextStartedActivityForResult.intent
        s.receiveResult(asked, Activity.RESULT_OK, Intent().setData(doc))
        Launcher.settle(500)
        return asked
    }

    /** Hands [a], which is up, what a tap outside the app (a notification, a widget row) started, as Android hands a
     *  singleTask activity that the intent names its new intent. */
    fun arrive(a: Activity) {
        val sent = shadowOf(a.application).nextStartedActivity
        check(sent.component?.className == a.javaClass.name) { "the tap opened ${sent.component}" }
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(a, sent)
        Launcher.settle(500)
    }

    /** Answers the permission request [a] made as the system does when the user taps Allow; returns what it asked for. */
    fun allow(a: Activity): List<String> {
        until("a permission request") { shadowOf(a).lastRequestedPermission != null }
        val asked = shadowOf(a).lastRequestedPermission
        shadowOf(a.application).grantPermissions(*asked.requestedPermissions)
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        Launcher.settle(500)
        return asked.requestedPermissions.toList()
    }

    /** Waits until the screen shows [text] (the whole of one text, or a part of one when [part]). */
    fun shows(a: Activity, text: String, part: Boolean = false, ms: Long = 90_000) =
        until("'$text' on screen", ms) {
            Launcher.settle(100)
            texts(a).any { if (part) text in it else it == text }
        }
}
