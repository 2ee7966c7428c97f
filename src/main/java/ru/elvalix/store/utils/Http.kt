/*
 * Opens a stream for a uri. inputStream stays null until connect runs, and the server override
 * keeps only the encoded path, dropping any query.
 */
package ru.elvalix.store.utils

import android.net.Uri
import java.io.InputStream
import java.net.URL

/**
 * A GET. The system property store.server, where set, replaces the uri's scheme and host.
 */
class Http(private val uri: Uri) {

    var inputStream: InputStream? = null

    fun connect() {
        val server = System.getProperty("store.server")
        inputStream = URL(if (server == null) uri.toString() else server + uri.encodedPath).openStream()
    }
}
