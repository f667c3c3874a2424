package B8

import A8.DeviceManager
import android.app.AlertDialog
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import jp.co.mivavio.piyolog.BaseActivity
import jp.co.mivavio.piyolog.R
import scaledevice.TanitaConnection

/**
 * Base of the baby-scale screens (its callers also name it scaleactivity.TanitaBaseActivity): the
 * pairing device manager, the measuring connection, the fragment steps and messages.
 */
abstract class TanitaBaseActivity : BaseActivity() {

    val deviceManager: DeviceManager by lazy { DeviceManager(this) }

    fun controller(): TanitaConnection = TanitaConnection.manager

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // The steps of onCreate are on screen now, so the device may answer.
        onReady()
    }

    override fun onDestroy() {
        controller().close()
        super.onDestroy()
    }

    /**
     * The screen is ready for the scale: connect to the paired one. Its answers reach the
     * listeners added from here on.
     */
    open fun onReady() {
        controller().connect(this)
    }

    /**
     * AgreeFragment: the user agreed to the terms, the device side is set up.
     */
    fun prepare() {
        onPrepared()
    }

    open fun onPrepared() {
    }

    fun replaceFragment(fragment: Fragment, tag: String) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.frameLayout, fragment, tag)
            .addToBackStack(tag)
            .commit()
    }

    /**
     * Back to the first step, the "TOP" entry of the back stack.
     */
    fun showTopPage() {
        supportFragmentManager.popBackStack("TOP", 0)
    }

    fun showMessage(message: String) {
        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .create()
            .show()
    }

    fun initToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
