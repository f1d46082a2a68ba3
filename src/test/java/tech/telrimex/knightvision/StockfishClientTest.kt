/*
 * Plain JUnit tests of StockfishClient.analyze. The first checks, against TestServer, that a
 * position after 1.e4 gets two distinct legal black replies coloured green and yellow, each with
 * from plus to equal to the move and a principal variation starting with it. The second checks the
 * failure flags OverlayService acts on: retry, which lets a position be sent again, and
 * requiresLicense, which stops analysis. The tests point the client at each server through the
 * knightvision.server system property.
 */
package tech.telrimex.knightvision

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StockfishClientTest {

    @Test
    fun analyzeGivesTwoLegalSuggestionsFromTheEngine() {
        TestServer.use()
        val fen = "rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1"
        val result = StockfishClient.analyze(fen, 10, 0, "")
        assertTrue(result.error, result.ok)
        assertEquals(fen, result.fen)
        assertEquals("b", result.turn)
        // Black's 20 legal replies: 16 single and double pawn steps plus 4 knight moves.
        val legal = ('a'..'h').flatMap { listOf("${it}7${it}6", "${it}7${it}5") } +
            listOf("b8a6", "b8c6", "g8f6", "g8h6")
        assertEquals(listOf("green", "yellow"), result.suggestions.map { it.color })
        for (s in result.suggestions) {
            assertTrue(s.move, s.move in legal)
            assertEquals(s.move, s.from + s.to)
            assertEquals(s.move, s.pv.first())
        }
        assertTrue(result.suggestions[0].move != result.suggestions[1].move)
    }

    @Test
    fun analyzeErrorPathsGiveTheirFlags() {
        // Binding port 0 and closing the socket leaves a free port with nothing listening, so the
        // connection fails and is reported as retryable.
        val closedPort = ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
        System.setProperty("knightvision.server", "http://127.0.0.1:$closedPort")
        val down = StockfishClient.analyze("8/8/8/8/8/8/8/8 w - - 0 1", 10, 0, "")
        assertFalse(down.ok)
        assertTrue(down.retry)

        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/api/analyze") { exchange ->
            val body = """{"ok":false,"requiresLicense":true,"error":"License required"}""".toByteArray()
            // The flags and error text come from the JSON body even though the status is 402.
            exchange.sendResponseHeaders(402, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            System.setProperty("knightvision.server", "http://127.0.0.1:${server.address.port}")
            val refused = StockfishClient.analyze("8/8/8/8/8/8/8/8 w - - 0 1", 10, 0, "")
            assertFalse(refused.ok)
            assertFalse(refused.retry)
            assertTrue(refused.requiresLicense)
            assertEquals("License required", refused.error)
        } finally {
            // Stopped in finally, so the server closes even when an assertion fails.
            server.stop(0)
        }
    }
}
