/*
 * Hosts the import menu fragment under a toolbar that has an up arrow. The up arrow and the system
 * back action both go through navigateBack, which pops one fragment back-stack entry when there is
 * one and otherwise finishes the activity.
 */
package jp.co.mivavio.piyolog.settings.importer

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.importer.ImportMenuFragment
import jp.co.mivavio.piyolog.R

class ImportActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_import)

        val toolbar = findViewById<Toolbar>(R.id.top_bar)
        toolbar.title = "インポート"
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        showImportFragment()
    }

    override fun onBackPressed() {
        navigateBack()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            navigateBack()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * The result is Unit in both branches and callers ignore it. With an empty back stack the
     * activity closes; otherwise only the top entry is popped, so leaving takes one back press per
     * stacked fragment.
     */
    private fun navigateBack() = when (supportFragmentManager.backStackEntryCount) {
        0 -> finish()
        else -> supportFragmentManager.popBackStack()
    }

    private fun showImportFragment() {
        val transaction = supportFragmentManager.beginTransaction()
        // Uses replace without addToBackStack, so the menu itself never counts as a back-stack
        // entry, and backing out from the menu finishes the activity.
        transaction.replace(R.id.container, ImportMenuFragment.newInstance())
        transaction.commit()
    }
}
