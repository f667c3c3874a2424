/*
 * Shows a static help screen from its layout, with a toolbar titled from a string resource and an
 * Up button that closes the activity.
 */
package jp.co.mivavio.piyolog.settings

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import jp.co.mivavio.piyolog.BaseActivity
import jp.co.mivavio.piyolog.R

class HelpShare2Activity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_help_share2)

        val toolbar = findViewById<Toolbar>(R.id.top_bar)
        setSupportActionBar(toolbar)

        // Configure the action bar and set its title
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setTitle(R.string.activity_help_share_title)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // The Up arrow finishes this activity instead of navigating to a parent; all other items
        // go to the base class.
        if (id == android.R.id.home) {
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }
}
