/*
 * Robolectric tests run the launch flow against a local HttpServer. Launch starts the splash from
 * MainActivity, pumps it until it finishes and passes its result back, and the tests then read the
 * list rows. A test sets catalogue or update to replace a response body; otherwise stub files
 * serve it. setUp points store.server at this server and clears the shared state between tests.
 */
package ru.elvalix.store

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import ru.elvalix.store.app.App

@RunWith(RobolectricTestRunner::class)
class StoreTest {

    companion object {
        var catalogue: String? = null
        var update: String? = null
        /**
         * Port 0 lets the OS pick a free port, and the server starts once for the class.
         */
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/market/app_market/") {
                val path = it.requestURI.path
                // Any path ending in update.json gets update, and every other path gets catalogue.
                val body = if (path.endsWith("update.json")) update else catalogue
                // A length of 0 sends the body chunked, so its size need not be known in advance.
                it.sendResponseHeaders(200, 0)
                // A null body falls back to the stub file at stubs plus the request path, read
                // relative to the working directory.
                it.responseBody.use { out -> out.write((body ?: File("stubs$path").readText()).toByteArray()) }
            }
            start()
        }
    }

    @Before
    fun setUp() {
        // apps is held in a companion object, so without this it would carry over from one test to
        // the next.
        MainActivity.apps = null
        catalogue = null
        update = null
        System.setProperty("store.server", "http://127.0.0.1:" + server.address.port)
    }

    @Test
    fun listsTheCatalogueWithTheUpdateFirst() {
        val started = Launch.start()
        val ivLogo = started.second.get().findViewById<ImageView>(R.id.ivLogo)
        assertEquals(View.INVISIBLE, ivLogo.visibility)
        val (main, splash) = Launch.run(started)
        assertEquals(View.VISIBLE, ivLogo.visibility)
        assertEquals(1f, ivLogo.alpha)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(splash).resultCode)
        assertEquals(listOf("Store 4", "Notes", "Chess"), Launch.rows(main))
        assertEquals(listOf(-1, -1, -1), MainActivity.apps!!.result.map { it.progress })
    }

    @Test
    fun anUpdateOfVersion3AddsNoEntry() {
        update = """{"version": 3}"""
        assertEquals(listOf("Notes", "Chess"), Launch.rows(Launch.run().first))
    }

    @Test
    fun anEmptyBodyEndsTheSplashAndListsNothing() {
        catalogue = ""
        update = ""
        val (main, splash) = Launch.run()
        assertTrue(splash.isFinishing)
        assertEquals(listOf<Any>(), Launch.rows(main))
    }

    @Test
    fun anUnreachableServerShowsTheErrorAndClosesTheApp() {
        // Binding a ServerSocket to port 0 and closing it yields a port with nothing listening, so
        // the connection fails.
        System.setProperty("store.server", "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        val (main, splash) = Launch.run()
        assertEquals("Could not retrieve the data.", splash.findViewById<TextView>(R.id.tvStatus).text.toString())
        assertEquals(Activity.RESULT_OK, shadowOf(splash).resultCode)
        assertTrue(main.isFinishing)
    }

    @Test
    fun toastsShowTheirTextFromAnyThread() {
        // The call comes from a worker thread, and the toast is only expected after the main
        // looper is idled.
        thread { App.Toast("Hello") }.join()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Hello", ShadowToast.getTextOfLatestToast())
        App.Toast(R.string.error_retrieve_data)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Could not retrieve the data.", ShadowToast.getTextOfLatestToast())
    }
}

/**
 * The host: starts the app and prints what it lists.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {

    companion object {
        /**
         * Sets up MainActivity and takes the intent it started for a result. The splash is only
         * created, so a test can inspect it before it starts.
         */
        fun start(): Pair<MainActivity, ActivityController<SplashActivity>> {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val intent = shadowOf(main).nextStartedActivityForResult.intent
            return main to Robolectric.buildActivity(SplashActivity::class.java, intent).create()
        }

        fun run(started: Pair<MainActivity, ActivityController<SplashActivity>> = start()): Pair<MainActivity, SplashActivity> {
            val (main, controller) = started
            val splash = controller.start().postCreate(null).resume().visible().get()
            val tvStatus = splash.findViewById<TextView>(R.id.tvStatus)
            // Polls up to 300 times at 50 ms, about 15 s, idling the main looper on each pass. Any
            // status text is printed and answered with back, which ends the splash in the failure
            // case.
            for (i in 0 until 300) {
                if (splash.isFinishing) break
                Thread.sleep(50)
                if (tvStatus.text.isNotEmpty()) {
                    println(tvStatus.text)
                    splash.onBackPressed()
                }
                shadowOf(Looper.getMainLooper()).idle()
            }
            // Hands the splash's result code and intent to MainActivity the way onActivityResult
            // would receive them.
            shadowOf(main).receiveResult(splash.intent, shadowOf(splash).resultCode, shadowOf(splash).resultIntent)
            return main to splash
        }

        fun rows(main: MainActivity): List<Any> {
            // No adapter, as when MainActivity finished, means no rows.
            val adapter = main.findViewById<ListView>(R.id.lvApps).adapter ?: return listOf()
            return (0 until adapter.count).map(adapter::getItem)
        }
    }

    @Test
    fun launch() {
        val main = run().first
        println(if (main.isFinishing) "The app closed." else rows(main).joinToString("\n"))
    }
}
