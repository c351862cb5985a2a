/*
 * Stand-in for the site https://portal.example/, which can't be reached here: an HTTP server on
 * 127.0.0.1 that answers the one call the app makes, GET /api/notifications/unread, from the
 * sessions, incoming messages and notifications it holds. Used by the tests and local runs.
 */
package online.telvaren.site

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

class PortalSite : AutoCloseable {

    private class Session {
        val messages = mutableListOf<Pair<Long, String>>()
        val notifications = mutableListOf<Pair<Long, String>>()
    }

    private val sessions = ConcurrentHashMap<String, Session>()
    private val ids = AtomicLong()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The site's address on this machine, with a trailing slash like the real one. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/api/notifications/unread", ::unread)
        server.start()
    }

    /** Opens a new session and returns its cookie. */
    fun signIn(): String {
        val id = UUID.randomUUID().toString()
        sessions[id] = Session()
        return "PHPSESSID=$id"
    }

    fun addMessage(cookie: String, text: String) = add(cookie, text) { it.messages }

    fun addNotification(cookie: String, text: String) = add(cookie, text) { it.notifications }

    private fun add(cookie: String, text: String, list: (Session) -> MutableList<Pair<Long, String>>) {
        val session = requireNotNull(session(cookie)) { "unknown session" }
        synchronized(session) { list(session) += ids.incrementAndGet() to text }
    }

    private fun session(cookie: String?): Session? = cookie?.split(';')
        ?.map { it.trim() }
        ?.firstOrNull { it.startsWith("PHPSESSID=") }
        ?.let { sessions[it.removePrefix("PHPSESSID=")] }

    private fun unread(exchange: HttpExchange) = exchange.use {
        val session = session(it.requestHeaders.getFirst("Cookie"))
        if (it.requestMethod != "GET" || session == null) {
            it.sendResponseHeaders(if (session == null) 401 else 405, -1)
            return@use
        }
        val after = it.requestURI.rawQuery.orEmpty().split('&')
            .firstOrNull { p -> p.startsWith("after_notification_id=") }
            ?.substringAfter('=')?.toLongOrNull() ?: 0L
        val json = synchronized(session) {
            val items = JSONArray()
            session.notifications.filter { (id, _) -> id > after }.asReversed()
                .forEach { (id, text) -> items.put(JSONObject().put("id", id).put("message", text)) }
            JSONObject()
                .put("latest_incoming_message_id", session.messages.lastOrNull()?.first ?: 0L)
                .put("latest_notification_id", session.notifications.lastOrNull()?.first ?: 0L)
                .put("items", items)
        }
        val bytes = json.toString().toByteArray()
        it.responseHeaders.add("Content-Type", "application/json")
        it.sendResponseHeaders(200, bytes.size.toLong())
        it.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)
}
