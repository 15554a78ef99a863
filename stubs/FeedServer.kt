// Stand-in for the wallpaper feed server, which can't be had here: serves the files under root
// (stubs/feed: wallpapers.json and its images) on localhost:8080, where the app reads its feed.
package com.cyrovik.wallblooom

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class FeedServer(root: File = File("stubs/feed")) {
    private val server = HttpServer.create(InetSocketAddress("localhost", 8080), 0).apply {
        createContext("/") { exchange ->
            val file = File(root, exchange.requestURI.path)
            val body = if (file.isFile) file.readBytes() else null
            exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
    }

    // Until start, the port takes connections and holds them unanswered.
    fun start() = server.start()

    fun stop() = server.stop(0)
}
