/*
 * Keeps the application context from onCreate for static access and offers toast helpers that post
 * to the main looper, so they can be called from any thread. Calling them before onCreate throws,
 * since the lateinit context is still unset.
 */
package ru.elvalix.store.app

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

class App : Application() {

    companion object {
        lateinit private var contextApp:Context
        fun getContext():Context{
            return contextApp
        }

        fun Toast(txt: String){
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(contextApp, txt, Toast.LENGTH_SHORT).show()
            }
        }

        fun Toast(resId: Int){
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(contextApp, resId, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        contextApp = applicationContext
    }
}
