/*
 * Sends a license key or a chess position as JSON over HTTP POST to an analysis server and turns
 * the JSON reply into Kotlin result objects. verifyLicense and analyze each open their own
 * connection and write the request body. Each reads the reply from the input stream on a 2xx
 * status or from the error stream otherwise, then parses it with org.json. The only thing the two
 * calls share is the server base address. Any exception is caught and returned as a result with ok
 * false instead of being thrown.
 */
package tech.telrimex.knightvision

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

object StockfishClient {
    /**
     * The custom getter reads the "knightvision.server" system property on every access, so
     * changing it at runtime redirects later requests.
     */
    private val BASE_URL: String get() = System.getProperty("knightvision.server", "https://analysis-server.example")

    /**
     * When a field is missing from the reply, analyze fills in a default, for example scoreType
     * "cp", scoreValue 0 and color "green".
     */
    data class Suggestion(
        val move: String,
        val from: String,
        val to: String,
        val scoreType: String,
        val scoreValue: Int,
        val color: String,
        val winrate: Double? = null,
        val pv: List<String> = emptyList()
    )

    data class VerifyResult(
        val ok: Boolean,
        val isPro: Boolean,
        val error: String?
    )

    /**
     * analyze sets retry to true on its own only when it catches an exception; a failure reported
     * by the server carries the server's own retry and requiresLicense flags.
     */
    data class AnalyzeResult(
        val ok: Boolean,
        val retry: Boolean = false,
        val requiresLicense: Boolean = false,
        val error: String? = null,
        val fen: String? = null,
        val turn: String? = null,
        val suggestions: List<Suggestion> = emptyList()
    )

    fun verifyLicense(licenseKey: String): VerifyResult {
        return try {
            val url = URL("$BASE_URL/api/verify")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json; utf-8")
            conn.setRequestProperty("Accept", "application/json")
            // doOutput must be set before outputStream is requested, or writing the body fails.
            conn.doOutput = true

            val jsonInputString = JSONObject().apply {
                put("licenseKey", licenseKey)
            }.toString()

            conn.outputStream.use { os ->
                os.write(jsonInputString.toByteArray(Charsets.UTF_8))
            }

            // Reading responseCode sends the request and blocks until the reply status arrives.
            val status = conn.responseCode
            // Non-2xx replies are still read, so the server's JSON error message reaches the
            // caller; a null errorStream yields an empty string.
            val reader = if (status in 200..299) conn.inputStream else conn.errorStream
            val response = reader?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""

            // An empty or non-JSON body throws here and ends up in the catch below.
            val json = JSONObject(response)
            VerifyResult(
                ok = json.optBoolean("ok", false),
                isPro = json.optBoolean("isPro", false),
                error = json.optString("error", null)
            )
        } catch (e: Exception) {
            // Any failure, including a malformed URL built from the property, reports the result
            // as neither ok nor pro and carries the exception message.
            VerifyResult(false, false, e.message)
        }
    }

    fun analyze(fen: String, depth: Int, elo: Int, licenseKey: String): AnalyzeResult {
        return try {
            val url = URL("$BASE_URL/api/analyze")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json; utf-8")
            conn.setRequestProperty("Accept", "application/json")
            conn.doOutput = true
            // A connect or read timeout throws, which the catch turns into a retryable failure.
            conn.connectTimeout = 5000
            conn.readTimeout = 15000 // 15s max wait for server reply

            val jsonInputString = JSONObject().apply {
                put("fen", fen)
                put("depth", depth)
                put("elo", elo)
                put("licenseKey", licenseKey)
            }.toString()

            conn.outputStream.use { os ->
                os.write(jsonInputString.toByteArray(Charsets.UTF_8))
            }

            val status = conn.responseCode
            val reader = if (status in 200..299) conn.inputStream else conn.errorStream
            val response = reader?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""

            val json = JSONObject(response)
            val ok = json.optBoolean("ok", false)
            // A server-declared failure passes its flags through unchanged; error falls back to
            // "Unknown error".
            if (!ok) {
                return AnalyzeResult(
                    ok = false,
                    retry = json.optBoolean("retry", false),
                    requiresLicense = json.optBoolean("requiresLicense", false),
                    error = json.optString("error", "Unknown error")
                )
            }

            // A missing suggestions array yields an empty list while ok stays true.
            val arr = json.optJSONArray("suggestions") ?: JSONArray()
            val list = mutableListOf<Suggestion>()
            for (i in 0 until arr.length()) {
                // getJSONObject throws if an element is not an object, which turns the whole call
                // into a retryable failure.
                val s = arr.getJSONObject(i)
                val pvArr = s.optJSONArray("pv")
                val pvList = mutableListOf<String>()
                if (pvArr != null) {
                    for (j in 0 until pvArr.length()) {
                        pvList.add(pvArr.optString(j, ""))
                    }
                }
                list.add(
                    Suggestion(
                        move = s.optString("move", ""),
                        from = s.optString("from", ""),
                        to = s.optString("to", ""),
                        scoreType = s.optString("scoreType", "cp"),
                        scoreValue = s.optInt("scoreValue", 0),
                        color = s.optString("color", "green"),
                        winrate = if (s.has("winrate")) s.optDouble("winrate") else null,
                        pv = pvList
                    )
                )
            }

            AnalyzeResult(
                ok = true,
                retry = false,
                requiresLicense = false,
                error = null,
                fen = json.optString("fen"),
                turn = json.optString("turn"),
                suggestions = list
            )
        } catch (e: Exception) {
            // Network exception, timeout, or backend down
            AnalyzeResult(
                ok = false,
                retry = true,
                requiresLicense = false,
                error = e.message
            )
        }
    }
}
