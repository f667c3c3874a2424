/*
 * Shows the four icon themes in a list, previews the chosen theme on a grid of detail icons, and
 * saves the choice only when the Done menu item is pressed. Tapping a row changes only the
 * in-memory `selectedTheme`. It then calls `updatePremiumState` to push that choice and the
 * purchase flag into `ThemeAdapter` and toggle the premium banner, and calls `applyThemeIcons` to
 * repaint the preview. On Done, a premium theme without a purchase opens a dialog that leads to
 * `PurchaseActivity`; any other case logs the choice, stores it through `IconThemeManager`,
 * uploads preferences and closes. `onResume` re-reads the purchase state, so returning from the
 * purchase screen unlocks premium themes without further steps.
 */
package jp.co.mivavio.piyolog.settings

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.google.firebase.analytics.FirebaseAnalytics

import androidx.appcompat.app.AlertDialog

import app.billing.PurchaseManager
import app.common.ActionLogger
import app.common.CloudPreferences
import app.common.IconThemeManager
import app.common.IconThemeManager.IconTheme

import jp.co.mivavio.piyolog.BaseActivity
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.purchase.PurchaseActivity

class IconThemeActivity : BaseActivity() {
    /**
     * All views below are `lateinit` and are bound in `onCreate`; touching any of them before
     * `setContentView` and the `findViewById` calls have run throws
     * `UninitializedPropertyAccessException`.
     */
    lateinit var toolbar: Toolbar

    lateinit var listView: ListView
    lateinit var premiumTextView: TextView

    /**
     * Preview icons repainted by `applyThemeIcons`. Adding an icon needs a field here, a
     * `findViewById` binding in `onCreate` and one `setImageResource` line in each of the four
     * theme branches, or that icon keeps the previous theme's image.
     */
    lateinit var mothersMilkIcon: ImageView
    lateinit var milkIcon: ImageView
    lateinit var milkingIcon: ImageView
    lateinit var mealIcon: ImageView
    lateinit var drinkIcon: ImageView
    lateinit var meal2Icon: ImageView
    lateinit var snackIcon: ImageView
    lateinit var sleepBeginIcon: ImageView
    lateinit var sleepEndIcon: ImageView

    lateinit var peeIcon: ImageView
    lateinit var pooIcon: ImageView

    lateinit var heightIcon: ImageView
    lateinit var weightIcon: ImageView
    lateinit var temperatureIcon: ImageView

    lateinit var hospitalIcon: ImageView
    lateinit var medicineIcon: ImageView
    lateinit var vaccineIcon: ImageView

    lateinit var coughIcon: ImageView
    lateinit var injuryIcon: ImageView
    lateinit var vomitingIcon: ImageView
    lateinit var rashIcon: ImageView

    lateinit var bathIcon: ImageView
    lateinit var walkingIcon: ImageView

    lateinit var pumpingIcon: ImageView

    lateinit var otherIcon: ImageView

    lateinit var milestoneIcon: ImageView

    lateinit var custom1Icon: ImageView
    lateinit var custom2Icon: ImageView
    lateinit var custom3Icon: ImageView
    lateinit var custom4Icon: ImageView
    lateinit var custom5Icon: ImageView
    lateinit var custom6Icon: ImageView
    lateinit var custom7Icon: ImageView
    lateinit var custom8Icon: ImageView
    lateinit var custom9Icon: ImageView
    lateinit var custom10Icon: ImageView

    /**
     * The adapter keeps its own copy of the selected theme and purchase flag, because it holds no
     * reference to this activity; `updatePremiumState` is the only place here that pushes them in.
     */
    private val themeAdapter = ThemeAdapter()
    /**
     * The pending, unsaved choice. It is read from `IconThemeManager` when this activity object is
     * constructed, so a pick that was never saved does not carry over to a new instance. It is
     * written to the manager only in `saveIconTheme`.
     */
    private var selectedTheme: IconTheme = IconThemeManager.instance.theme

    /**
     * Records the same "show_purchase" event in both `ActionLogger` and Firebase Analytics before
     * opening the purchase screen. When the user comes back, `onResume` refreshes the lock icons
     * and banner from `PurchaseManager`.
     */
    private fun openPurchase() {
        ActionLogger.logActionWithTime(this, "show_purchase")

        val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        firebaseAnalytics.logEvent("show_purchase", null)

        startActivity(Intent(this, PurchaseActivity::class.java))
    }

    /**
     * Maps `selectedTheme` to a drawable family named detail_<theme>_<item> and sets it on the
     * preview views. It needs the views bound, so it runs only at the end of `onCreate` and after
     * a row tap. It also does not touch the list rows, which `ThemeAdapter` draws itself.
     */
    private fun applyThemeIcons() {
        // アイコンを変更
        when (selectedTheme) {
            IconTheme.CUTE -> {
                mothersMilkIcon.setImageResource(R.drawable.detail_cute_mothers_milk)
                milkIcon.setImageResource(R.drawable.detail_cute_milk)
                milkingIcon.setImageResource(R.drawable.detail_cute_milking)
                mealIcon.setImageResource(R.drawable.detail_cute_meal)
                drinkIcon.setImageResource(R.drawable.detail_cute_drink)
                meal2Icon.setImageResource(R.drawable.detail_cute_meal2)
                snackIcon.setImageResource(R.drawable.detail_cute_snack)
                sleepBeginIcon.setImageResource(R.drawable.detail_cute_sleep_begin)
                sleepEndIcon.setImageResource(R.drawable.detail_cute_sleep_end)

                peeIcon.setImageResource(R.drawable.detail_cute_pee)
                pooIcon.setImageResource(R.drawable.detail_cute_poo)

                heightIcon.setImageResource(R.drawable.detail_cute_height)
                weightIcon.setImageResource(R.drawable.detail_cute_weight)
                temperatureIcon.setImageResource(R.drawable.detail_cute_temperature)

                hospitalIcon.setImageResource(R.drawable.detail_cute_hospital)
                medicineIcon.setImageResource(R.drawable.detail_cute_medicine)
                vaccineIcon.setImageResource(R.drawable.detail_cute_vaccine)

                coughIcon.setImageResource(R.drawable.detail_cute_cough)
                injuryIcon.setImageResource(R.drawable.detail_cute_injury)
                vomitingIcon.setImageResource(R.drawable.detail_cute_vomiting)
                rashIcon.setImageResource(R.drawable.detail_cute_rash)
                bathIcon.setImageResource(R.drawable.detail_cute_bath)
                walkingIcon.setImageResource(R.drawable.detail_cute_walking)

                pumpingIcon.setImageResource(R.drawable.detail_cute_pumping)

                otherIcon.setImageResource(R.drawable.detail_cute_other)

                milestoneIcon.setImageResource(R.drawable.detail_cute_milestone)

                custom1Icon.setImageResource(R.drawable.detail_cute_custom1)
                custom2Icon.setImageResource(R.drawable.detail_cute_custom2)
                custom3Icon.setImageResource(R.drawable.detail_cute_custom3)
                custom4Icon.setImageResource(R.drawable.detail_cute_custom4)
                custom5Icon.setImageResource(R.drawable.detail_cute_custom5)
                custom6Icon.setImageResource(R.drawable.detail_cute_custom6)
                custom7Icon.setImageResource(R.drawable.detail_cute_custom7)
                custom8Icon.setImageResource(R.drawable.detail_cute_custom8)
                custom9Icon.setImageResource(R.drawable.detail_cute_custom9)
                custom10Icon.setImageResource(R.drawable.detail_cute_custom10)
            }

            IconTheme.SIMPLE -> {
                mothersMilkIcon.setImageResource(R.drawable.detail_simple_mothers_milk)
                milkIcon.setImageResource(R.drawable.detail_simple_milk)
                milkingIcon.setImageResource(R.drawable.detail_simple_milking)
                mealIcon.setImageResource(R.drawable.detail_simple_meal)
                drinkIcon.setImageResource(R.drawable.detail_simple_drink)
                meal2Icon.setImageResource(R.drawable.detail_simple_meal2)
                snackIcon.setImageResource(R.drawable.detail_simple_snack)
                sleepBeginIcon.setImageResource(R.drawable.detail_simple_sleep_begin)
                sleepEndIcon.setImageResource(R.drawable.detail_simple_sleep_end)

                peeIcon.setImageResource(R.drawable.detail_simple_pee)
                pooIcon.setImageResource(R.drawable.detail_simple_poo)

                heightIcon.setImageResource(R.drawable.detail_simple_height)
                weightIcon.setImageResource(R.drawable.detail_simple_weight)
                temperatureIcon.setImageResource(R.drawable.detail_simple_temperature)

                hospitalIcon.setImageResource(R.drawable.detail_simple_hospital)
                medicineIcon.setImageResource(R.drawable.detail_simple_medicine)
                vaccineIcon.setImageResource(R.drawable.detail_simple_vaccine)

                coughIcon.setImageResource(R.drawable.detail_simple_cough)
                injuryIcon.setImageResource(R.drawable.detail_simple_injury)
                vomitingIcon.setImageResource(R.drawable.detail_simple_vomiting)
                rashIcon.setImageResource(R.drawable.detail_simple_rash)
                bathIcon.setImageResource(R.drawable.detail_simple_bath)
                walkingIcon.setImageResource(R.drawable.detail_simple_walking)

                pumpingIcon.setImageResource(R.drawable.detail_simple_pumping)

                otherIcon.setImageResource(R.drawable.detail_simple_other)

                milestoneIcon.setImageResource(R.drawable.detail_simple_milestone)

                custom1Icon.setImageResource(R.drawable.detail_simple_custom1)
                custom2Icon.setImageResource(R.drawable.detail_simple_custom2)
                custom3Icon.setImageResource(R.drawable.detail_simple_custom3)
                custom4Icon.setImageResource(R.drawable.detail_simple_custom4)
                custom5Icon.setImageResource(R.drawable.detail_simple_custom5)
                custom6Icon.setImageResource(R.drawable.detail_simple_custom6)
                custom7Icon.setImageResource(R.drawable.detail_simple_custom7)
                custom8Icon.setImageResource(R.drawable.detail_simple_custom8)
                custom9Icon.setImageResource(R.drawable.detail_simple_custom9)
                custom10Icon.setImageResource(R.drawable.detail_simple_custom10)
            }

            IconTheme.SIMPLE2 -> {
                mothersMilkIcon.setImageResource(R.drawable.detail_simple2_mothers_milk)
                milkIcon.setImageResource(R.drawable.detail_simple2_milk)
                milkingIcon.setImageResource(R.drawable.detail_simple2_milking)
                mealIcon.setImageResource(R.drawable.detail_simple2_meal)
                drinkIcon.setImageResource(R.drawable.detail_simple2_drink)
                meal2Icon.setImageResource(R.drawable.detail_simple2_meal2)
                snackIcon.setImageResource(R.drawable.detail_simple2_snack)
                sleepBeginIcon.setImageResource(R.drawable.detail_simple2_sleep_begin)
                sleepEndIcon.setImageResource(R.drawable.detail_simple2_sleep_end)

                peeIcon.setImageResource(R.drawable.detail_simple2_pee)
                pooIcon.setImageResource(R.drawable.detail_simple2_poo)

                heightIcon.setImageResource(R.drawable.detail_simple2_height)
                weightIcon.setImageResource(R.drawable.detail_simple2_weight)
                temperatureIcon.setImageResource(R.drawable.detail_simple2_temperature)

                hospitalIcon.setImageResource(R.drawable.detail_simple2_hospital)
                medicineIcon.setImageResource(R.drawable.detail_simple2_medicine)
                vaccineIcon.setImageResource(R.drawable.detail_simple2_vaccine)

                coughIcon.setImageResource(R.drawable.detail_simple2_cough)
                injuryIcon.setImageResource(R.drawable.detail_simple2_injury)
                vomitingIcon.setImageResource(R.drawable.detail_simple2_vomiting)
                rashIcon.setImageResource(R.drawable.detail_simple2_rash)
                bathIcon.setImageResource(R.drawable.detail_simple2_bath)
                walkingIcon.setImageResource(R.drawable.detail_simple2_walking)

                pumpingIcon.setImageResource(R.drawable.detail_simple2_pumping)

                otherIcon.setImageResource(R.drawable.detail_simple2_other)

                milestoneIcon.setImageResource(R.drawable.detail_simple2_milestone)

                custom1Icon.setImageResource(R.drawable.detail_simple2_custom1)
                custom2Icon.setImageResource(R.drawable.detail_simple2_custom2)
                custom3Icon.setImageResource(R.drawable.detail_simple2_custom3)
                custom4Icon.setImageResource(R.drawable.detail_simple2_custom4)
                custom5Icon.setImageResource(R.drawable.detail_simple2_custom5)
                custom6Icon.setImageResource(R.drawable.detail_simple2_custom6)
                custom7Icon.setImageResource(R.drawable.detail_simple2_custom7)
                custom8Icon.setImageResource(R.drawable.detail_simple2_custom8)
                custom9Icon.setImageResource(R.drawable.detail_simple2_custom9)
                custom10Icon.setImageResource(R.drawable.detail_simple2_custom10)
            }

            IconTheme.CASUAL -> {
                mothersMilkIcon.setImageResource(R.drawable.detail_casual_mothers_milk)
                milkIcon.setImageResource(R.drawable.detail_casual_milk)
                milkingIcon.setImageResource(R.drawable.detail_casual_milking)
                mealIcon.setImageResource(R.drawable.detail_casual_meal)
                drinkIcon.setImageResource(R.drawable.detail_casual_drink)
                meal2Icon.setImageResource(R.drawable.detail_casual_meal2)
                snackIcon.setImageResource(R.drawable.detail_casual_snack)
                sleepBeginIcon.setImageResource(R.drawable.detail_casual_sleep_begin)
                sleepEndIcon.setImageResource(R.drawable.detail_casual_sleep_end)

                peeIcon.setImageResource(R.drawable.detail_casual_pee)
                pooIcon.setImageResource(R.drawable.detail_casual_poo)

                heightIcon.setImageResource(R.drawable.detail_casual_height)
                weightIcon.setImageResource(R.drawable.detail_casual_weight)
                temperatureIcon.setImageResource(R.drawable.detail_casual_temperature)

                hospitalIcon.setImageResource(R.drawable.detail_casual_hospital)
                medicineIcon.setImageResource(R.drawable.detail_casual_medicine)
                vaccineIcon.setImageResource(R.drawable.detail_casual_vaccine)

                coughIcon.setImageResource(R.drawable.detail_casual_cough)
                injuryIcon.setImageResource(R.drawable.detail_casual_injury)
                vomitingIcon.setImageResource(R.drawable.detail_casual_vomiting)
                rashIcon.setImageResource(R.drawable.detail_casual_rash)
                bathIcon.setImageResource(R.drawable.detail_casual_bath)
                walkingIcon.setImageResource(R.drawable.detail_casual_walking)

                pumpingIcon.setImageResource(R.drawable.detail_casual_pumping)

                otherIcon.setImageResource(R.drawable.detail_casual_other)

                milestoneIcon.setImageResource(R.drawable.detail_casual_milestone)

                custom1Icon.setImageResource(R.drawable.detail_casual_custom1)
                custom2Icon.setImageResource(R.drawable.detail_casual_custom2)
                custom3Icon.setImageResource(R.drawable.detail_casual_custom3)
                custom4Icon.setImageResource(R.drawable.detail_casual_custom4)
                custom5Icon.setImageResource(R.drawable.detail_casual_custom5)
                custom6Icon.setImageResource(R.drawable.detail_casual_custom6)
                custom7Icon.setImageResource(R.drawable.detail_casual_custom7)
                custom8Icon.setImageResource(R.drawable.detail_casual_custom8)
                custom9Icon.setImageResource(R.drawable.detail_casual_custom9)
                custom10Icon.setImageResource(R.drawable.detail_casual_custom10)
            }
        }
    }

    /**
     * Syncs the adapter with the current pick and the live purchase flag. `notifyDataSetChanged`
     * then forces every row to rebuild, so the check mark and lock icons reflect the new state.
     * For example, if an unpurchased user taps a premium theme, the banner shows; after buying and
     * returning, `isPremium()` is true and the banner hides.
     */
    private fun updatePremiumState() {
        themeAdapter.setSelectedTheme(selectedTheme)
        themeAdapter.setPurchased(PurchaseManager.getInstance().isPremium())
        themeAdapter.notifyDataSetChanged()

        // This is the same condition the Done handler uses to block saving, so the banner is
        // visible exactly when Done would open the dialog. `INVISIBLE` rather than `GONE` keeps
        // the banner's space, so the layout does not move when it toggles.
        if (selectedTheme.isPremium() && !PurchaseManager.getInstance().isPremium()) {
            premiumTextView.visibility = View.VISIBLE
        } else {
            premiumTextView.visibility = View.INVISIBLE
        }
    }

    /**
     * Called only from the Done handler once the premium check has passed. It logs the theme name
     * to analytics, persists the theme through `IconThemeManager`, then calls
     * `CloudPreferences.upload` after the local save.
     */
    private fun saveIconTheme() {
        val bundle = Bundle()
        bundle.putString("theme", selectedTheme.getName())

        val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        firebaseAnalytics.logEvent("select_icon_theme", bundle)

        IconThemeManager.instance.saveTheme(this, selectedTheme)

        CloudPreferences.upload(applicationContext)
    }

    /**
     * The row position is turned back into a theme through the adapter's own list, so positions
     * and themes stay in step with `ThemeAdapter.themes`. Premium themes can be picked and
     * previewed even without a purchase; the gate applies only when Done is pressed. Nothing is
     * saved here.
     */
    private fun onThemeItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        selectedTheme = themeAdapter.getItem(position) as IconTheme
        updatePremiumState()
        applyThemeIcons()
    }

    /**
     * Positive-button handler for the premium dialog; it ignores the dialog and button index and
     * just opens the purchase screen.
     */
    private fun onPremiumDialogConfirm(dialog: DialogInterface, which: Int) {
        openPurchase()
    }

    /**
     * Cancel passes a null listener, so it only dismisses the dialog. The activity stays open with
     * the premium theme still selected, and the user can buy it or pick another theme.
     */
    private fun showPremiumDialog() {
        AlertDialog.Builder(this)
                .setMessage(R.string.icon_theme_need_premium_message)
                .setPositiveButton(R.string.detail) { dialog, which ->
                    onPremiumDialogConfirm(dialog, which)
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
    }

    /**
     * Order matters here: `setContentView` must precede every `findViewById`, and all preview
     * fields must be bound before the final `applyThemeIcons`. The adapter's state is not pushed
     * in this method; `onResume`, which the framework calls after `onCreate`, does that via
     * `updatePremiumState`.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_icon_theme)

        toolbar = findViewById(R.id.top_bar)
        setSupportActionBar(toolbar)
        // `setSupportActionBar` has just installed the toolbar, so `supportActionBar` is non-null
        // here; the `!!` would throw only if that call were removed.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setTitle(R.string.icon_theme)

        listView = findViewById(R.id.list_view)
        premiumTextView = findViewById(R.id.premium_text_view)

        mothersMilkIcon = findViewById(R.id.mothers_milk_icon)
        milkIcon = findViewById(R.id.milk_icon)
        milkingIcon = findViewById(R.id.milking_icon)
        mealIcon = findViewById(R.id.meal_icon)
        drinkIcon = findViewById(R.id.drink_icon)
        meal2Icon = findViewById(R.id.meal2_icon)
        snackIcon = findViewById(R.id.snack_icon)
        sleepBeginIcon = findViewById(R.id.sleep_begin_icon)
        sleepEndIcon = findViewById(R.id.sleep_end_icon)

        peeIcon = findViewById(R.id.pee_icon)
        pooIcon = findViewById(R.id.poo_icon)

        heightIcon = findViewById(R.id.height_icon)
        weightIcon = findViewById(R.id.weight_icon)
        temperatureIcon = findViewById(R.id.temperature_icon)

        hospitalIcon = findViewById(R.id.hospital_icon)
        medicineIcon = findViewById(R.id.medicine_icon)
        vaccineIcon = findViewById(R.id.vaccine_icon)

        coughIcon = findViewById(R.id.cough_icon)
        injuryIcon = findViewById(R.id.injury_icon)
        vomitingIcon = findViewById(R.id.vomiting_icon)
        rashIcon = findViewById(R.id.rash_icon)
        bathIcon = findViewById(R.id.bath_icon)
        walkingIcon = findViewById(R.id.walking_icon)

        pumpingIcon = findViewById(R.id.pumping_icon)

        otherIcon = findViewById(R.id.other_icon)

        milestoneIcon = findViewById(R.id.milestone_icon)

        custom1Icon = findViewById(R.id.custom1_icon)
        custom2Icon = findViewById(R.id.custom2_icon)
        custom3Icon = findViewById(R.id.custom3_icon)
        custom4Icon = findViewById(R.id.custom4_icon)
        custom5Icon = findViewById(R.id.custom5_icon)
        custom6Icon = findViewById(R.id.custom6_icon)
        custom7Icon = findViewById(R.id.custom7_icon)
        custom8Icon = findViewById(R.id.custom8_icon)
        custom9Icon = findViewById(R.id.custom9_icon)
        custom10Icon = findViewById(R.id.custom10_icon)

        // The item click forwards to `onThemeItemClick`, which reads the theme from the adapter at
        // the tapped position.
        listView.setAdapter(themeAdapter)
        listView.setOnItemClickListener { parent, view, position, id ->
            onThemeItemClick(parent, view, position, id)
        }

        // Paints the preview for the theme loaded from `IconThemeManager`, so the screen opens
        // showing the saved theme.
        applyThemeIcons()
    }

    /**
     * The `settings_menu` resource supplies the `action_done` item handled in
     * `onOptionsItemSelected`.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.settings_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up navigation closes without saving, so any pick made on this screen is discarded.
            android.R.id.home -> {
                // 戻るボタン押下時の処理はここに記載する
                finish()
                return true
            }

            // If a premium theme is selected without a purchase, the dialog is shown and the
            // activity stays open. Otherwise, for example a free theme or any theme after
            // purchase, the choice is saved and the screen closes. Returning true marks the item
            // as handled in both paths.
            R.id.action_done -> {
                if (selectedTheme.isPremium() && !PurchaseManager.getInstance().isPremium()) {
                    showPremiumDialog()
                } else {
                    saveIconTheme()
                    finish()
                }
                return true
            }

            else -> {
                // Unknown menu items fall through to the base class handling.
                return super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Runs after `onCreate` and again each time the screen returns to the foreground, such as
     * after `PurchaseActivity`. Each run re-reads `isPremium()`, so lock icons and the banner
     * follow a purchase made in between.
     */
    override fun onResume() {
        super.onResume()
        updatePremiumState()
    }

    companion object {
        /**
         * List adapter for the theme rows. It holds no activity reference, so its purchase flag
         * and selection change only through the two setters below. Until those are called, it
         * assumes no purchase and the CUTE theme.
         */
        private class ThemeAdapter : BaseAdapter() {
            private var purchased: Boolean = false
            private var selectedTheme: IconTheme = IconTheme.CUTE

            // アイテムを追加
            private val themes: List<IconTheme> = listOf(IconTheme.CUTE, IconTheme.SIMPLE, IconTheme.SIMPLE2, IconTheme.CASUAL)

            fun setPurchased(purchased: Boolean) {
                this.purchased = purchased
            }

            fun setSelectedTheme(theme: IconTheme) {
                this.selectedTheme = theme
            }

            override fun getCount(): Int {
                return themes.size
            }

            override fun getItem(position: Int): Any {
                return themes[position]
            }

            /**
             * Uses the theme's own code as the row id instead of the position.
             */
            override fun getItemId(position: Int): Long {
                return themes[position].code.toLong()
            }

            /**
             * Inflates a new row on every call and never reuses `convertView`, so each
             * `notifyDataSetChanged` rebuilds all rows from scratch. `parent!!` throws if the list
             * passes no parent. The row has three independent markers: lock, premium label and
             * check mark.
             */
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                val view = LayoutInflater.from(parent!!.context).inflate(R.layout.cell_select_icon_theme, parent, false)
                val lockIcon = view.findViewById<ImageView>(R.id.lock_icon)
                val checkMark = view.findViewById<ImageView>(R.id.check_mark)
                val theme = getItem(position) as IconTheme
                val premiumTextView = view.findViewById<TextView>(R.id.premium_text_view)

                // Lock shows only for a premium theme the user has not bought. `INVISIBLE` keeps
                // its space, so row content stays aligned across rows.
                if (theme.isPremium() && !purchased) {
                    lockIcon.visibility = View.VISIBLE
                } else {
                    lockIcon.visibility = View.INVISIBLE
                }

                // The premium label depends only on the theme, not on the purchase, so bought
                // premium themes still show it. `GONE` removes its space on free themes.
                if (theme.isPremium()) {
                    premiumTextView.visibility = View.VISIBLE
                } else {
                    premiumTextView.visibility = View.GONE
                }

                // Check mark shows on the row matching the selection pushed in by
                // `updatePremiumState`. For example, a premium theme with purchased = true that is
                // not selected shows no lock, a visible label and no check mark.
                if (theme == selectedTheme) {
                    checkMark.visibility = View.VISIBLE
                } else {
                    checkMark.visibility = View.INVISIBLE
                }

                val nameTextView = view.findViewById<TextView>(R.id.name_text_view)
                // The label comes from the theme and is resolved with the row's context.
                nameTextView.text = theme.getLabel(view.context)

                // Each row shows six sample icons, a subset of the activity's full preview, taken
                // from the same detail_<theme>_<item> drawables.
                val mothersMilkIcon = view.findViewById<ImageView>(R.id.mothers_milk_icon)
                val milkIcon = view.findViewById<ImageView>(R.id.milk_icon)
                val sleepBeginIcon = view.findViewById<ImageView>(R.id.sleep_begin_icon)
                val sleepEndIcon = view.findViewById<ImageView>(R.id.sleep_end_icon)
                val peeIcon = view.findViewById<ImageView>(R.id.pee_icon)
                val pooIcon = view.findViewById<ImageView>(R.id.poo_icon)

                // The four branches match the four themes in `themes`; a theme added to that list
                // also needs a branch here, or its row keeps the layout's default images.
                when (theme) {
                    IconTheme.CUTE -> {
                        mothersMilkIcon.setImageResource(R.drawable.detail_cute_mothers_milk)
                        milkIcon.setImageResource(R.drawable.detail_cute_milk)
                        sleepBeginIcon.setImageResource(R.drawable.detail_cute_sleep_begin)
                        sleepEndIcon.setImageResource(R.drawable.detail_cute_sleep_end)
                        peeIcon.setImageResource(R.drawable.detail_cute_pee)
                        pooIcon.setImageResource(R.drawable.detail_cute_poo)
                    }

                    IconTheme.SIMPLE -> {
                        mothersMilkIcon.setImageResource(R.drawable.detail_simple_mothers_milk)
                        milkIcon.setImageResource(R.drawable.detail_simple_milk)
                        sleepBeginIcon.setImageResource(R.drawable.detail_simple_sleep_begin)
                        sleepEndIcon.setImageResource(R.drawable.detail_simple_sleep_end)
                        peeIcon.setImageResource(R.drawable.detail_simple_pee)
                        pooIcon.setImageResource(R.drawable.detail_simple_poo)
                    }

                    IconTheme.SIMPLE2 -> {
                        mothersMilkIcon.setImageResource(R.drawable.detail_simple2_mothers_milk)
                        milkIcon.setImageResource(R.drawable.detail_simple2_milk)
                        sleepBeginIcon.setImageResource(R.drawable.detail_simple2_sleep_begin)
                        sleepEndIcon.setImageResource(R.drawable.detail_simple2_sleep_end)
                        peeIcon.setImageResource(R.drawable.detail_simple2_pee)
                        pooIcon.setImageResource(R.drawable.detail_simple2_poo)
                    }

                    IconTheme.CASUAL -> {
                        mothersMilkIcon.setImageResource(R.drawable.detail_casual_mothers_milk)
                        milkIcon.setImageResource(R.drawable.detail_casual_milk)
                        sleepBeginIcon.setImageResource(R.drawable.detail_casual_sleep_begin)
                        sleepEndIcon.setImageResource(R.drawable.detail_casual_sleep_end)
                        peeIcon.setImageResource(R.drawable.detail_casual_pee)
                        pooIcon.setImageResource(R.drawable.detail_casual_poo)
                    }
                }

                // The inflated row is returned directly; no view holder is kept.
                return view
            }
        }
    }
}
