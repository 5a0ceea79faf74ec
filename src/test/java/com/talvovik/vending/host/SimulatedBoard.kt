package com.talvovik.vending.host

import java.io.File

/** Runs the simulated driver board of stubs/board on a pseudo-terminal linked as /dev/ttyS3 (or as `--link` gives). */
class SimulatedBoard(vararg options: String) : AutoCloseable {

    private val process = ProcessBuilder(listOf("python3", SCRIPT.path) + options).start()

    init {
        val line = process.inputStream.bufferedReader().readLine()
        check(line?.startsWith("READY") == true) { "simulated board did not start: " + process.errorStream.bufferedReader().readText() }
    }

    override fun close() {
        process.destroy()
        process.waitFor()
    }

    companion object {
        const val PORT = "/dev/ttyS3"
        val SCRIPT = File("stubs/board/sim_board.py").absoluteFile
    }
}
