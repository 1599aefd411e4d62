package com.galrinex.sdk

import android.view.View
import android.widget.EditText
import com.galrinex.sdk.ui.CallActivity
import com.galrinex.sdk.ui.CallContainerFragment
import java.util.concurrent.LinkedBlockingQueue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The other side of a test's call (not a unit test; Peer starts it in a JVM of its own, since the
 * SDK keeps its call state in statics). A host app with a user: it reads commands from stdin —
 * `call <code> [extra=true ...]`, `click <id>`, `type <id> <text>`, `action <CallActions method>
 * [true|false]`, `back`, `dump`, `quit` — and prints what it hears, with `[peer] done <command>`
 * after each command.
 */
@RunWith(RobolectricTestRunner::class)
class PeerHost {

    @Test
    fun serve() {
        Host.listen { println(it) }
        val commands = LinkedBlockingQueue<String>()
        Thread {
            generateSequence(::readLine).forEach { commands.put(it) }
            commands.put("quit")
        }.apply { isDaemon = true }.start()

        var activity: CallActivity? = null
        while (true) {
            val command = commands.poll()
            if (command == null) {
                Host.step()
                continue
            }
            val words = command.split(" ")
            val view = { name: String -> activity!!.findViewById<View>(activity!!.resources.getIdentifier(name, "id", activity!!.packageName)) }
            when (words[0]) {
                "call" -> activity = Robolectric.buildActivity(CallActivity::class.java, Host.intent(words[1]).apply {
                    words.drop(2).forEach { putExtra(it.substringBefore('='), it.substringAfter('=') == "true") }
                }).setup().get()
                "click" -> view(words[1]).performClick()
                "type" -> (view(words[1]) as EditText).setText(words.drop(2).joinToString(" "))
                "action" -> CallContainerFragment.callActions?.let { actions ->
                    val method = actions.javaClass.methods.first { it.name == words[1] && it.parameterCount == words.size - 2 }
                    method.invoke(actions, *words.drop(2).map { it.toBoolean() }.toTypedArray())
                }
                "back" -> activity!!.onBackPressed()
                "dump" -> Host.screen(activity!!.window.decorView).forEach { println("[screen] ${it.trim()}") }
                "quit" -> return
            }
            println("[peer] done $command")
        }
    }
}
