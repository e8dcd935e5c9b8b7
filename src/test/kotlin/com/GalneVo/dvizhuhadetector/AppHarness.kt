/*
 * Test and start helpers: the stub server with the app's base URLs pointed at it, a validated
 * network, MainActivity launched as the launcher would, a clock that runs the main looper in step
 * with real time (server calls run on real IO threads), and the texts that the screen shows.
 */
package com.GalneVo.dvizhuhadetector

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.GalneVo.dvizhuhadetector.data.PreferencesManager
import com.GalneVo.dvizhuhadetector.data.UserProfile
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import server.StubServer

object AppHarness {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Compose's main dispatcher is one per process; Robolectric empties the looper between tests,
     * dropping the dispatch it had scheduled, so its flags are cleared for this test's looper.
     */
    fun freshUi() {
        val dispatcher = androidx.compose.ui.platform.AndroidUiDispatcher.Main[kotlin.coroutines.ContinuationInterceptor]!!
        for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch"))
            dispatcher.javaClass.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(dispatcher, false)
    }

    /** A fresh stub server on a free port, with both base URLs pointed at it. */
    fun server(): StubServer = StubServer(0).start().also {
        freshUi()
        System.setProperty("dvizhuha.server", it.api())
        System.setProperty("dvizhuha.updates", it.api())
    }

    /** POSTs a body to the stub server (its admin side) and gives the answer. */
    fun post(server: StubServer, path: String, body: ByteArray): String = call(server, path, body)
    fun post(server: StubServer, path: String, json: String) = post(server, path, json.toByteArray())
    fun get(server: StubServer, path: String): String = call(server, path, null)

    private fun call(server: StubServer, path: String, body: ByteArray?): String {
        val connection = URL("http://localhost:${server.port()}$path").openConnection() as HttpURLConnection
        if (body != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.outputStream.use { it.write(body) }
        }
        return connection.inputStream.use { String(it.readBytes()) }
    }

    fun validatedNetwork() {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    fun register(name: String = "Иван", birth: String = "01.02.1990") =
        PreferencesManager(app).saveUserProfile(UserProfile(name, birth, 30, true))

    fun work(): WorkManager {
        // A fresh instance on this test's application, not the one that an earlier test left.
        androidx.work.impl.WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        androidx.work.impl.WorkManagerImpl.setDelegate(null)
        WorkManager.initialize(app, Configuration.Builder().build())
        return WorkManager.getInstance(app)
    }

    /** Clicks the index-th clickable node of the newest window, e.g. a dialog's text-less button. */
    fun clickInTopWindow(index: Int) {
        val nodes = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) { if (node.config.getOrNull(androidx.compose.ui.semantics.SemanticsActions.OnClick) != null) nodes += node; node.children.forEach { walk(it) } }
        walk(roots().last().semanticsOwner.unmergedRootSemanticsNode)
        nodes[index].config[androidx.compose.ui.semantics.SemanticsActions.OnClick].action!!()
        run(200)
    }

    /**
     * Starts WorkManager as the merged manifest's start-up provider would (Robolectric runs no
     * providers), then MainActivity as the launcher does.
     */
    fun launch(): ActivityController<MainActivity> {
        work()
        // The view model factory keeps the first application it saw; each test has its own.
        androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { launched += it }
    }

    private val launched = mutableListOf<ActivityController<MainActivity>>()

    /** Destroys the activities that launch started, which ends their loops and windows. */
    fun close() {
        launched.forEach { runCatching { it.pause().stop().destroy() } }
        launched.clear()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lets the app run for ms of real time, the main looper's clock moving with it. */
    fun run(ms: Long, step: Long = 50) {
        var left = ms
        while (left > 0) {
            Thread.sleep(step)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            left -= step
        }
    }

    /** Robolectric's windows draw no frames, so a lazy list composes its items only when laid out here. */
    fun layout() { roots().forEach { it.measureAndLayoutForTest() } }

    /** Runs the app until condition holds, for at most timeout ms of real time. */
    fun until(timeout: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeout
        while (!condition()) {
            if (System.currentTimeMillis() >= end) return false
            run(100)
        }
        return true
    }

    private fun roots(view: View): List<RootForTest> =
        (if (view is RootForTest) listOf(view) else emptyList()) +
            (if (view is ViewGroup) (0 until view.childCount).flatMap { roots(view.getChildAt(it)) } else emptyList())

    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            (node.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList()) +
            node.children.flatMap { texts(it) }

    /** The Compose roots of every window (activity and dialogs), the newest last. */
    fun roots(): List<RootForTest> = android.view.WindowManagerGlobal.getInstance().let { windows -> windows.viewRootNames.map { windows.getRootView(it) } }
        .filter { it.context.applicationContext === app }.flatMap { roots(it) }

    /** Every text that the activity's Compose roots (and its dialogs') show. */
    fun screen(): List<String> = roots().flatMap { texts(it.semanticsOwner.unmergedRootSemanticsNode) }

    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }
    fun nodes(): List<SemanticsNode> = roots().flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }

    /** The nearest node at or above the one showing text that has the action. */
    private fun <T : Function<Boolean>> actionFor(text: String, key: androidx.compose.ui.semantics.SemanticsPropertyKey<androidx.compose.ui.semantics.AccessibilityAction<T>>): T {
        // Right after launch the screen may not be composed yet.
        until(5_000) { text in screen() }
        for (start in nodes().filter { text in texts(it) && it.children.none { child -> text in texts(child) } }) {
            var node: SemanticsNode? = start
            while (node != null && node.config.getOrNull(key) == null) node = node.parent
            node?.config?.getOrNull(key)?.action?.let { return it }
        }
        error("no action for $text in ${screen()}")
    }

    fun click(text: String) { actionFor(text, androidx.compose.ui.semantics.SemanticsActions.OnClick)(); run(200) }
    fun type(label: String, value: String) { actionFor(label, androidx.compose.ui.semantics.SemanticsActions.SetText)(androidx.compose.ui.text.AnnotatedString(value)); run(200) }

    fun prefs() = app.getSharedPreferences("dvizhuha_prefs", Context.MODE_PRIVATE)
}
