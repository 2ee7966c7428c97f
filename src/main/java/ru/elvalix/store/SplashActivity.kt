/*
 * Shows a splash screen with sliding titles and a fading logo while a background thread downloads
 * the app list and an optional update entry into MainActivity.apps. A failed update fetch is
 * ignored, but a failed list fetch posts an error message and leaves the activity open. On success
 * the thread waits out both animations, 3000 + 2000 = 5000 ms, then finishes under the shared
 * lock.
 */
package ru.elvalix.store

import android.graphics.Point
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import java.nio.charset.Charset
import kotlin.concurrent.thread
import ru.elvalix.store.model.apps.Apps
import ru.elvalix.store.model.apps.Result
import ru.elvalix.store.model.update.Update
import ru.elvalix.store.utils.Http
import android.net.Uri

class SplashActivity : AppCompatActivity() {

    companion object {
        /**
         * Held while setting the result and finishing, so other code synchronizing on the same
         * object cannot interleave with that step.
         */
        val lock = Any()
    }

    /**
     * Both title slides run this long; the logo fade starts only after tvZon's slide ends and
     * lasts anim_alpha_duration.
     */
    val anim_transform_duration = 3000L
    val anim_alpha_duration = 2000L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        val tvStatus = findViewById<TextView>(R.id.tvStatus)

        startAnimations()

        thread {
            try {
                val http = Http(Uri.parse("https://apps.example/market/app_market/config_for_app_market.json"))
                http.connect()
                // A missing stream yields an empty string, which Gson parses to null, leaving
                // MainActivity.apps null.
                val json = http.inputStream?.reader(Charset.defaultCharset())?.use { it.readText() } ?: ""
                MainActivity.apps = Gson().fromJson(json, Apps::class.java)
                // Nested so that any update failure is swallowed without discarding the
                // already-loaded app list.
                try {
                    val http = Http(Uri.parse("https://apps.example/market/app_market/config_for_update.json"))
                    http.connect()
                    val json = http.inputStream?.reader(Charset.defaultCharset())?.use { it.readText() } ?: ""
                    val update = Gson().fromJson(json, Update::class.java)
                    if (update.version > 3) {
                        // Copies the list, or starts empty when it is null, so the update entry
                        // can be placed first even without a list.
                        var listapp = MainActivity.apps?.result?.toMutableList() ?: mutableListOf()
                        listapp.add(0, Result(update.description, update.title, update.url, "", false, -1))
                        if (MainActivity.apps == null) {
                            MainActivity.apps = Apps(listapp)
                        } else {
                            MainActivity.apps?.result = listapp
                        }
                    }
                } catch (ex: Exception) {
                }
                // Runs after the optional insert, so every entry, the update one included, starts
                // with progress -1.
                MainActivity.apps?.result?.forEach { it.progress = -1 }
            } catch (ex: Exception) {
                ex.printStackTrace()
                // Views may only be touched on the main thread, hence the post from this worker
                // thread.
                Handler(Looper.getMainLooper()).post {
                    tvStatus.setText(R.string.error_retrieve_data)
                }
                setResult(RESULT_OK)
                return@thread
            }
            // Waits 3000 + 2000 = 5000 ms so the slide and fade finish before the activity closes.
            Thread.sleep(anim_transform_duration + anim_alpha_duration)
            synchronized(lock) {
                setResult(RESULT_CANCELED)
                finish()
            }
        }
    }

    private fun startAnimations() {
        val display = windowManager.defaultDisplay

        val size = Point()
        display.getSize(size)
        // Used as the start offset so tvTechno begins one screen height above its place and tvZon
        // one screen height below.
        val screenHeight = size.y.toFloat()

        // Techno
        findViewById<TextView>(R.id.tvTechno).startAnimation(TranslateAnimation(0f,0f,-screenHeight,0f).apply {
            duration = anim_transform_duration
        })
        findViewById<TextView>(R.id.tvZon).startAnimation(TranslateAnimation(0f,0f,screenHeight,0f).apply {
            duration = anim_transform_duration
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {}

                override fun onAnimationRepeat(animation: Animation?) {}

                override fun onAnimationEnd(animation: Animation?) {
                    val img = findViewById<ImageView>(R.id.ivLogo)
                    // Alpha is zeroed before the view becomes visible so the logo cannot flash at
                    // full opacity before fading in.
                    img.alpha = 0f
                    img.visibility = View.VISIBLE
                    img.animate().apply {
                        alpha(1f)
                        duration = anim_alpha_duration
                    }.start()
                }
            })
        })
    }
}
