package jp.co.mivavio.piyolog.menu

import android.os.Bundle
import accountmenu.AccountMenuFragment
import jp.co.mivavio.piyolog.BaseActivity
import jp.co.mivavio.piyolog.R

/**
 * Hosts AccountMenuFragment in the container view of activity_account_menu.
 */
class AccountMenuActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_menu)
        // A new fragment instance is added only when there is no saved state.
        if (savedInstanceState != null) return
        val fragment = AccountMenuFragment.create()
        supportFragmentManager.beginTransaction().apply {
            add(R.id.container, fragment)
            commit()
        }
    }
}
