package com.galrinex.sdk

import java.io.File
import java.util.Collections

/**
 * A second host app in a JVM of its own (PeerHost), talking to the tests' server replacement.
 * It lives as long as the test JVM.
 */
class Peer(localServer: String) {

    private val lines: MutableList<String> = Collections.synchronizedList(ArrayList())
    private var seen = 0

    private val process: Process = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path,
            "-cp", System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path"),
            "-Drobolectric.usePreinstrumentedJars=false",
            "-Dmaven.repo.local=${System.getProperty("maven.repo.local")}",
            "-Dgalrinex.localServer=$localServer",
            "org.junit.runner.JUnitCore", PeerHost::class.java.name)
            .redirectErrorStream(true).start()

    init {
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        Thread {
            process.inputStream.bufferedReader().forEachLine { lines.add(it) }
        }.apply { isDaemon = true }.start()
    }

    /**
     * Sends a PeerHost command and waits until it is done; what it printed meanwhile can still be
     * awaited.
     */
    fun command(command: String) {
        val from = lines.size
        seen = from
        process.outputStream.write("$command\n".toByteArray())
        process.outputStream.flush()
        await("[peer] done $command", 180000)
        seen = from
    }

    /**
     * Waits for an output line, after the last one awaited, that contains text; fails with the
     * output when none comes.
     */
    fun await(text: String, timeoutMs: Long = 20000): String {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            synchronized(lines) {
                for (i in seen until lines.size) {
                    if (lines[i].contains(text)) {
                        seen = i + 1
                        return lines[i]
                    }
                }
            }
            Host.step(50)
        }
        throw AssertionError("the peer did not print \"$text\"; it printed:\n" + synchronized(lines) { lines.takeLast(60).joinToString("\n") })
    }
}
