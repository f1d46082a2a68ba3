package tech.telrimex.knightvision

import analysisserver.AnalysisServer

/** Starts the analysis server stand-in (stubs/server) once and points StockfishClient at it. */
object TestServer {
    private val server by lazy { AnalysisServer.start(0) }

    fun use(): String = "http://127.0.0.1:${server.address.port}".also { System.setProperty("knightvision.server", it) }
}
