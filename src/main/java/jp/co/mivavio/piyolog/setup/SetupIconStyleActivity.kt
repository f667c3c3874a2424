/*
 * Lets the user pick an icon theme from a list of four rows, each row previewing the theme's
 * icons. Tapping a row updates selectedTheme, then refreshPremiumState pushes the selection and
 * the premium flag into the adapter and switches between the Next button and a premium prompt. A
 * premium theme chosen without premium hides Next and offers the purchase screen instead; onResume
 * repeats the check, so returning after a purchase unlocks Next. Next saves the theme and opens
 * baby color setup, and a RESULT_OK from there is passed back up as this screen closes.
 */
package jp.co.mivavio.piyolog.setup

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import app.billing.PurchaseManager
import app.common.IconThemeManager
import app.common.IconThemeManager.IconTheme
import jp.co.mivavio.piyolog.BaseActivity
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.purchase.PurchaseActivity

class SetupIconStyleActivity : BaseActivity() {

    private val babyColorRequest = 1
    /**
     * Starts from the currently saved theme, so that theme's row is shown as selected on entry.
     * The choice is written back only when Next is tapped.
     */
    private var selectedTheme = IconThemeManager.instance.theme
    lateinit var listView : ListView
    lateinit var nextButton : Button
    lateinit var premiumButton: Button
    lateinit var premiumTextView : TextView
    /**
     * One adapter serves the activity's whole life. It keeps its own copies of the selection and
     * premium flag, which change only through refreshPremiumState.
     */
    private val styleAdapter = StyleAdapter()

    private fun onNextClick(view : View) {
        // Saving comes before launching the next step, so the next screen reads the new theme. The
        // theme stays saved even if the user later backs out to this screen.
        IconThemeManager.instance.saveTheme(this,selectedTheme)
        // Disables Next for 1000 ms so a double tap cannot open the color screen twice.
        view.isEnabled = false
        val handler = Handler()
        handler.postDelayed( {reenableNextButton(view)}, 1000 )
        val i = Intent(applicationContext,SetupBabyColorActivity::class.java)
        startActivityForResult(i,babyColorRequest)
    }

    private fun reenableNextButton(view: View) {
        view.isEnabled = true
    }

    private fun onPremiumClick(view : View) {
        openPurchase()
    }

    private fun onStyleSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The row position is passed in as a theme code. This selects the tapped theme only while
        // themes[position].code equals position for every row in StyleAdapter.
        selectedTheme = IconTheme.fromCode(position)
        refreshPremiumState()
    }

    private fun openPurchase() {
        val intent = Intent(applicationContext, PurchaseActivity::class.java)
        startActivity(intent)
    }

    /**
     * Redraws every row with the current selection and premium state, then shows either Next or
     * the premium prompt and button. INVISIBLE rather than GONE keeps the hidden views' space, so
     * the layout does not shift when they swap.
     */
    private fun refreshPremiumState() {
        styleAdapter.setSelectedTheme(selectedTheme)
        styleAdapter.setPremium(PurchaseManager.getInstance().isPremium())
        styleAdapter.notifyDataSetChanged()
        // True whenever the selected theme needs premium and the user lacks it, whether or not
        // they ever had it.
        val isPremiumExpired= (selectedTheme.isPremium() && !PurchaseManager.getInstance().isPremium())
        if (isPremiumExpired) {
            premiumTextView.setVisibility(View.VISIBLE)
            premiumButton.setVisibility(View.VISIBLE)
            nextButton.setVisibility(View.INVISIBLE)
        } else {
            premiumTextView.setVisibility(View.INVISIBLE)
            premiumButton.setVisibility(View.INVISIBLE)
            nextButton.setVisibility(View.VISIBLE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any RESULT_OK, under any request code, closes this screen and reports RESULT_OK to its
        // caller. Any other result keeps the user here so they can pick again.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK)
            finish()
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup_icon_style)
        nextButton = findViewById<Button>(R.id.button_next)
        premiumButton = findViewById<Button>(R.id.button_premium)
        premiumTextView = findViewById<TextView>(R.id.need_premium_text_view)
        nextButton.setOnClickListener{ onNextClick(it) }
        premiumButton.setOnClickListener { onPremiumClick(it) }
        listView = findViewById(R.id.list_view)
        listView.adapter = styleAdapter
        listView.setOnItemClickListener { parent, view, position, id -> onStyleSelected(parent, view, position, id) }
    }

    /**
     * Re-checks premium on every return, so buying a theme on the purchase screen reveals Next
     * without the user reselecting the row.
     */
    override fun onResume() {
        super.onResume()
        refreshPremiumState()
    }

    companion object {

        /**
         * As a class nested in the companion, the adapter cannot reach the activity's fields. Its
         * state comes only from the two setters.
         */
        private class StyleAdapter : BaseAdapter() {

            /**
             * This list's order sets the row order, and onStyleSelected relies on each theme's
             * code matching its index here.
             */
            private val themes = listOf(IconTheme.CUTE, IconTheme.SIMPLE, IconTheme.SIMPLE2, IconTheme.CASUAL)
            private var premium = false
            private var selected : IconTheme = IconTheme.CUTE

            fun setPremium(value : Boolean) {
                premium = value
            }

            fun setSelectedTheme(value : IconTheme) {
                selected = value
            }

            override fun getCount(): Int {
                return themes.size
            }

            /**
             * Returns an IconTheme typed as Any; getView casts it back.
             */
            override fun getItem(position: Int): Any {
                return themes[position]
            }

            /**
             * Uses the theme's code as the row id, so the id given to the item click listener
             * matches its theme code.
             */
            override fun getItemId(position: Int): Long {
                return themes[position].code.toLong()
            }

            /**
             * Inflates a new cell for the row and fills in its premium mark, background, label and
             * eleven icon previews.
             */
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val inflater = LayoutInflater.from(parent.context)
                val view = inflater.inflate(R.layout.cell_setup_select_icon_theme,parent,false)

                // The premium mark is hidden with INVISIBLE so it keeps its space and the labels
                // stay aligned across premium and free rows.
                val premiumMark = view.findViewById<LinearLayout>(R.id.premium_mark)
                val theme = getItem(position) as IconTheme
                if (theme.isPremium()) {
                    premiumMark.visibility = View.VISIBLE
                } else {
                    premiumMark.visibility = View.INVISIBLE
                }
                val backgroundView = view.findViewById<View>(R.id.background_view)

                // Only the selected row gets a selected shape, with a separate shape when that
                // theme is premium. For example, with CASUAL selected, the CASUAL row uses one of
                // the two selected shapes and the other three rows use the unselected shape.
                val backgroundResource = if (theme == selected) {
                    if (theme.isPremium()) R.drawable.shape_setup_style_selected_premium else R.drawable.shape_setup_style_selected
                } else {
                    R.drawable.shape_setup_style_unselected
                }

                backgroundView.setBackgroundResource(backgroundResource)
                val nameTextView = view.findViewById<TextView>(R.id.name_text_view)
                nameTextView.text = theme.getLabel(view.context)

                val milkIcon = view.findViewById<ImageView>(R.id.milk_icon)
                val mothersMilkIcon = view.findViewById<ImageView>(R.id.mothers_milk_icon)
                val mealIcon = view.findViewById<ImageView>(R.id.meal_icon)
                val temperatureIcon = view.findViewById<ImageView>(R.id.temperature_icon)
                val heightIcon = view.findViewById<ImageView>(R.id.height_icon)
                val weightIcon = view.findViewById<ImageView>(R.id.weight_icon)
                val sleepBeginIcon = view.findViewById<ImageView>(R.id.sleep_begin_icon)
                val sleepEndIcon = view.findViewById<ImageView>(R.id.sleep_end_icon)
                val peeIcon = view.findViewById<ImageView>(R.id.pee_icon)
                val pooIcon = view.findViewById<ImageView>(R.id.poo_icon)
                val vaccineIcon = view.findViewById<ImageView>(R.id.vaccine_icon)

                // Each branch sets the same eleven image views, changing only the drawable suffix
                // per theme. A theme without a branch here keeps whatever images the cell layout
                // defines.
                when (theme) {
                    IconTheme.CUTE -> {
                        milkIcon.setImageResource(R.drawable.ic_milk_normal)
                        mothersMilkIcon.setImageResource(R.drawable.ic_mothers_milk_normal)
                        mealIcon.setImageResource(R.drawable.ic_meal_normal)
                        temperatureIcon.setImageResource(R.drawable.ic_temperature_normal)
                        heightIcon.setImageResource(R.drawable.ic_height_normal)
                        weightIcon.setImageResource(R.drawable.ic_weight_normal)
                        sleepBeginIcon.setImageResource(R.drawable.ic_sleep_begin_normal)
                        sleepEndIcon.setImageResource(R.drawable.ic_sleep_end_normal)
                        peeIcon.setImageResource(R.drawable.ic_pee_normal)
                        pooIcon.setImageResource(R.drawable.ic_poo_normal)
                        vaccineIcon.setImageResource(R.drawable.ic_vaccine_normal)
                    }
                    IconTheme.SIMPLE -> {
                        milkIcon.setImageResource(R.drawable.ic_milk_monochrome)
                        mothersMilkIcon.setImageResource(R.drawable.ic_mothers_milk_monochrome)
                        mealIcon.setImageResource(R.drawable.ic_meal_monochrome)
                        temperatureIcon.setImageResource(R.drawable.ic_temperature_monochrome)
                        heightIcon.setImageResource(R.drawable.ic_height_monochrome)
                        weightIcon.setImageResource(R.drawable.ic_weight_monochrome)
                        sleepBeginIcon.setImageResource(R.drawable.ic_sleep_begin_monochrome)
                        sleepEndIcon.setImageResource(R.drawable.ic_sleep_end_monochrome)
                        peeIcon.setImageResource(R.drawable.ic_pee_monochrome)
                        pooIcon.setImageResource(R.drawable.ic_poo_monochrome)
                        vaccineIcon.setImageResource(R.drawable.ic_vaccine_monochrome)
                    }
                    IconTheme.SIMPLE2 -> {
                        milkIcon.setImageResource(R.drawable.ic_milk_monochrome2)
                        mothersMilkIcon.setImageResource(R.drawable.ic_mothers_milk_monochrome2)
                        mealIcon.setImageResource(R.drawable.ic_meal_monochrome2)
                        temperatureIcon.setImageResource(R.drawable.ic_temperature_monochrome2)
                        heightIcon.setImageResource(R.drawable.ic_height_monochrome2)
                        weightIcon.setImageResource(R.drawable.ic_weight_monochrome2)
                        sleepBeginIcon.setImageResource(R.drawable.ic_sleep_begin_monochrome2)
                        sleepEndIcon.setImageResource(R.drawable.ic_sleep_end_monochrome2)
                        peeIcon.setImageResource(R.drawable.ic_pee_monochrome2)
                        pooIcon.setImageResource(R.drawable.ic_poo_monochrome2)
                        vaccineIcon.setImageResource(R.drawable.ic_vaccine_monochrome2)
                    }
                    IconTheme.CASUAL -> {
                        milkIcon.setImageResource(R.drawable.ic_milk_casual)
                        mothersMilkIcon.setImageResource(R.drawable.ic_mothers_milk_casual)
                        mealIcon.setImageResource(R.drawable.ic_meal_casual)
                        temperatureIcon.setImageResource(R.drawable.ic_temperature_casual)
                        heightIcon.setImageResource(R.drawable.ic_height_casual)
                        weightIcon.setImageResource(R.drawable.ic_weight_casual)
                        sleepBeginIcon.setImageResource(R.drawable.ic_sleep_begin_casual)
                        sleepEndIcon.setImageResource(R.drawable.ic_sleep_end_casual)
                        peeIcon.setImageResource(R.drawable.ic_pee_casual)
                        pooIcon.setImageResource(R.drawable.ic_poo_casual)
                        vaccineIcon.setImageResource(R.drawable.ic_vaccine_casual)
                    }
                    else -> {}
                }
                return view
            }

        }
    }
}
