/*
 * Starts the splash for a result, then either finishes or fills the list with titles from the
 * companion field apps. Because apps lives in a companion object, it is shared by every instance
 * and outlives the activity.
 */
package ru.elvalix.store

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import ru.elvalix.store.model.apps.Apps

class MainActivity : AppCompatActivity() {

    companion object {
        var apps: Apps? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        startActivityForResult(Intent(this, SplashActivity::class.java), 0)
    }

    /**
     * RESULT_OK: the splash could not load the catalogue and was left.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            finish()
            return
        }
        // A null apps or result gives an empty list rather than an exception.
        val titles = apps?.result?.map { it.title } ?: listOf()
        findViewById<ListView>(R.id.lvApps).adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, titles)
    }
}
