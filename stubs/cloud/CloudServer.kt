// Stand-in for the SDK's cloud, a small working replacement: on 127.0.0.1 at a port of its choosing it
// answers /crosspf/syncsdkattr with the attributes, version and sign kept for the request's key in the
// data file, once the request's signature proves the key's secret, and keeps and prints the reports
// that /report/batchmmdatacommreport receives from a known key.
package cloud

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.tencent.luggage.SaaAMgr.Cgi
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class CloudServer(private val dataFile: File) {
    /** Every request received, as path and body. */
    val received = CopyOnWriteArrayList<Pair<String, JSONObject>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val address = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { handle(it) }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes().decodeToString()
        received.add(path to JSONObject(body))
        val entry = JSONObject(dataFile.readText()).optJSONObject(exchange.requestHeaders.getFirst("x-wx-donut-sdkkey") ?: "")
        val proven = entry != null && Cgi.sign(entry.getString("secret"), body) == exchange.requestHeaders.getFirst("x-wx-donut-signature")
        val resp = JSONObject()
        fun ret(ret: Int, errmsg: String) = resp.put("base_resp", JSONObject().put("ret", ret).put("errmsg", errmsg))
        when {
            path == "/report/batchmmdatacommreport" -> {
                val list = JSONObject(body).getJSONArray("list")
                when {
                    entry == null -> ret(-1, "invalid sdkkey")
                    // a log id the cloud does not keep can never be taken: ret -2 tells the SDK to drop it
                    (0 until list.length()).any { list.getJSONObject(it).getInt("logId") != 28026 } -> ret(-2, "unknown logId")
                    else -> {
                        println("cloud: reports $list")
                        ret(0, "ok")
                    }
                }
            }
            !proven -> ret(-1, "invalid sdkkey or sdkSecret")
            path == "/crosspf/syncsdkattr" ->
                ret(0, "ok").put("attr", entry!!.getJSONObject("attr")).put("last_attr_version", entry.getString("version"))
            else -> ret(-1, "unknown cgi $path")
        }
        val text = resp.toString()
        if (proven) exchange.responseHeaders.add("x-wx-donut-sign", Cgi.sign(entry!!.getString("secret"), text))
        val bytes = text.toByteArray()
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
