/*
 * Lets the user rename ten custom event slots, each shown as a live preview button beside a text
 * field. onCreate builds the ten previews, fills the fields from the custom event map returned by
 * DataManager, and wires each field so that every edit updates its preview's name. Nothing is
 * saved while typing. Only the done action in the options menu calls saveCustomEvents, which
 * writes the labels into the map entries and stores them on the first SyncData object in Realm,
 * creating that object if none exists. Slot n is tied together by index across frame, button,
 * field, EventType.CUSTOMn, InputType.CUSTOMn and the customn_short string.
 */
package jp.co.mivavio.piyolog.settings

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import app.brabetia.MenuButton
import app.input.InputType
import app.model.DataManager
import app.model.EventMemo
import app.model.EventType
import app.model.SyncData
import io.realm.Realm
import jp.co.mivavio.piyolog.BaseActivity
import jp.co.mivavio.piyolog.R

/**
 * Holds no model state of its own: the ten text fields are the only edit buffer, and they are read
 * back once, when the user taps done.
 */
class EditCustomEventActivity : BaseActivity() {

    /**
     * Comes from the layout and is installed as the support action bar, so the up arrow and the
     * options menu route through onOptionsItemSelected.
     */
    lateinit var toolbar: Toolbar
    /**
     * Empty containers from the layout; each receives one MenuButton created in code, with frame n
     * holding the preview for slot n.
     */
    lateinit var menuButtonFrame1: FrameLayout
    lateinit var menuButtonFrame2: FrameLayout
    lateinit var menuButtonFrame3: FrameLayout
    lateinit var menuButtonFrame4: FrameLayout
    lateinit var menuButtonFrame5: FrameLayout
    lateinit var menuButtonFrame6: FrameLayout
    lateinit var menuButtonFrame7: FrameLayout
    lateinit var menuButtonFrame8: FrameLayout
    lateinit var menuButtonFrame9: FrameLayout
    lateinit var menuButtonFrame10: FrameLayout
    /**
     * Preview buttons built in onCreate rather than inflated; their name text is rewritten by the
     * watcher on the field with the same number.
     */
    lateinit var menuButton1: MenuButton
    lateinit var menuButton2: MenuButton
    lateinit var menuButton3: MenuButton
    lateinit var menuButton4: MenuButton
    lateinit var menuButton5: MenuButton
    lateinit var menuButton6: MenuButton
    lateinit var menuButton7: MenuButton
    lateinit var menuButton8: MenuButton
    lateinit var menuButton9: MenuButton
    lateinit var menuButton10: MenuButton
    /**
     * Editable label for each slot; its text at the moment done is pressed becomes the saved
     * label, with no trimming or length check.
     */
    lateinit var titleEditText1: EditText
    lateinit var titleEditText2: EditText
    lateinit var titleEditText3: EditText
    lateinit var titleEditText4: EditText
    lateinit var titleEditText5: EditText
    lateinit var titleEditText6: EditText
    lateinit var titleEditText7: EditText
    lateinit var titleEditText8: EditText
    lateinit var titleEditText9: EditText
    lateinit var titleEditText10: EditText

    /**
     * All lateinit fields are assigned here before any listener or menu callback can read them, so
     * the layout must contain every id looked up below.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_custom_event)

        toolbar = findViewById(R.id.top_bar)
        setSupportActionBar(toolbar)
        // supportActionBar is non-null right after setSupportActionBar, which is what these !!
        // rely on; the up arrow arrives in onOptionsItemSelected as android.R.id.home.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setTitle(R.string.fragment_setting_record_setting_custom_event)

        // Frames and fields are looked up by numbered ids, and index n of each must belong to the
        // same slot, since nothing else links them.
        menuButtonFrame1 = findViewById(R.id.menu_button_frame_view1)
        menuButtonFrame2 = findViewById(R.id.menu_button_frame_view2)
        menuButtonFrame3 = findViewById(R.id.menu_button_frame_view3)
        menuButtonFrame4 = findViewById(R.id.menu_button_frame_view4)
        menuButtonFrame5 = findViewById(R.id.menu_button_frame_view5)
        menuButtonFrame6 = findViewById(R.id.menu_button_frame_view6)
        menuButtonFrame7 = findViewById(R.id.menu_button_frame_view7)
        menuButtonFrame8 = findViewById(R.id.menu_button_frame_view8)
        menuButtonFrame9 = findViewById(R.id.menu_button_frame_view9)
        menuButtonFrame10 = findViewById(R.id.menu_button_frame_view10)
        titleEditText1 = findViewById(R.id.custom_title_edit_text1)
        titleEditText2 = findViewById(R.id.custom_title_edit_text2)
        titleEditText3 = findViewById(R.id.custom_title_edit_text3)
        titleEditText4 = findViewById(R.id.custom_title_edit_text4)
        titleEditText5 = findViewById(R.id.custom_title_edit_text5)
        titleEditText6 = findViewById(R.id.custom_title_edit_text6)
        titleEditText7 = findViewById(R.id.custom_title_edit_text7)
        titleEditText8 = findViewById(R.id.custom_title_edit_text8)
        titleEditText9 = findViewById(R.id.custom_title_edit_text9)
        titleEditText10 = findViewById(R.id.custom_title_edit_text10)

        // Each preview is given its slot's InputType and added to fill its frame's full width and
        // height; the same three steps repeat for slots 2 to 10.
        menuButton1 = MenuButton(this)
        // InputType.CUSTOMn here must correspond to the EventType.CUSTOMn key used for the same
        // index when loading and saving.
        menuButton1.inputType = InputType.CUSTOM1
        menuButtonFrame1.addView(menuButton1, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        menuButton2 = MenuButton(this)
        menuButton2.inputType = InputType.CUSTOM2
        menuButtonFrame2.addView(menuButton2, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        menuButton3 = MenuButton(this)
        menuButton3.inputType = InputType.CUSTOM3
        menuButtonFrame3.addView(menuButton3, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        menuButton4 = MenuButton(this)
        menuButton4.inputType = InputType.CUSTOM4
        menuButtonFrame4.addView(menuButton4, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        menuButton5 = MenuButton(this)
        menuButton5.inputType = InputType.CUSTOM5
        menuButtonFrame5.addView(menuButton5, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        menuButton6 = MenuButton(this)
        menuButton6.inputType = InputType.CUSTOM6
        menuButtonFrame6.addView(menuButton6, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        menuButton7 = MenuButton(this)
        menuButton7.inputType = InputType.CUSTOM7
        menuButtonFrame7.addView(menuButton7, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        menuButton8 = MenuButton(this)
        menuButton8.inputType = InputType.CUSTOM8
        menuButtonFrame8.addView(menuButton8, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        menuButton9 = MenuButton(this)
        menuButton9.inputType = InputType.CUSTOM9
        menuButtonFrame9.addView(menuButton9, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        menuButton10 = MenuButton(this)
        menuButton10.inputType = InputType.CUSTOM10
        menuButtonFrame10.addView(menuButton10, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        //データの取得
        val events: MutableMap<Any?, Any?> = DataManager.getInstance().getCustomEvents()

        // Map values are cast to EventMemo?, so a slot with no entry yields null, and
        // setText(null) leaves the field empty. The watchers are attached only after these calls,
        // so loading text here does not trigger them, and each preview keeps whatever name
        // MenuButton shows for its input type until the field is edited.
        titleEditText1.setText((events[EventType.CUSTOM1] as EventMemo?)?.label)
        titleEditText2.setText((events[EventType.CUSTOM2] as EventMemo?)?.label)
        titleEditText3.setText((events[EventType.CUSTOM3] as EventMemo?)?.label)
        titleEditText4.setText((events[EventType.CUSTOM4] as EventMemo?)?.label)
        titleEditText5.setText((events[EventType.CUSTOM5] as EventMemo?)?.label)
        titleEditText6.setText((events[EventType.CUSTOM6] as EventMemo?)?.label)
        titleEditText7.setText((events[EventType.CUSTOM7] as EventMemo?)?.label)
        titleEditText8.setText((events[EventType.CUSTOM8] as EventMemo?)?.label)
        titleEditText9.setText((events[EventType.CUSTOM9] as EventMemo?)?.label)
        titleEditText10.setText((events[EventType.CUSTOM10] as EventMemo?)?.label)

        // Each watcher fires on every keystroke, paste or deletion; only afterTextChanged does
        // work, and it reads the whole current text rather than the changed range.
        titleEditText1.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                // editable.toString() on a null Editable yields the string "null" instead of
                // throwing, so name is never null here.
                val name: String = editable.toString()
                // An empty field falls back to the slot's short default name. For example,
                // clearing field 1 shows custom1_short on button 1, while typing "Bath" shows
                // "Bath". Whitespace-only text counts as not empty and is shown as typed.
                menuButton1.nameTextView.text = if (name.isNotEmpty()) name else getString(R.string.custom1_short)
            }
        })
        titleEditText2.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                val name: String = editable.toString()
                menuButton2.nameTextView.text = if (name.isNotEmpty()) name else getString(R.string.custom2_short)
            }
        })
        titleEditText3.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                val name: String = editable.toString()
                menuButton3.nameTextView.text = if (name.isNotEmpty()) name else getString(R.string.custom3_short)
            }
        })
        titleEditText4.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                val name: String = editable.toString()
                menuButton4.nameTextView.text = if (name.isNotEmpty()) name else getString(R.string.custom4_short)
            }
        })
        titleEditText5.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                val name: String = editable.toString()
                menuButton5.nameTextView.text = if (name.isNotEmpty()) name else getString(R.string.custom5_short)
            }
        })
        titleEditText6.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                val name: String = editable.toString()
                menuButton6.nameTextView.text = if (name.isNotEmpty()) name else getString(R.string.custom6_short)
            }
        })
        titleEditText7.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                val name: String = editable.toString()
                menuButton7.nameTextView.text = if (name.isNotEmpty()) name else getString(R.string.custom7_short)
            }
        })
        titleEditText8.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                val name: String = editable.toString()
                menuButton8.nameTextView.text = if (name.isNotEmpty()) name else getString(R.string.custom8_short)
            }
        })
        titleEditText9.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                val name: String = editable.toString()
                menuButton9.nameTextView.text = if (name.isNotEmpty()) name else getString(R.string.custom9_short)
            }
        })
        titleEditText10.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                val name: String = editable.toString()
                menuButton10.nameTextView.text = if (name.isNotEmpty()) name else getString(R.string.custom10_short)
            }
        })
    }

    /**
     * Inflates settings_menu, which supplies the action_done item handled below; returning true
     * makes the menu visible.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.settings_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up closes the screen without saving, so any edits in the fields are discarded.
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.action_done -> {
                // Saving comes before finish, so the fields are still readable and the Realm write
                // is committed before the activity goes away.
                saveCustomEvents()
                finish()
                return true
            }
        }
        // Any other item, including ones added to settings_menu later, is passed to the base
        // class.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Builds ten complete EventMemo entries from the fields and writes them to Realm in a single
     * transaction. It runs on the thread that handles the menu tap, which is the UI thread. After
     * the fill step, each label is overwritten with its field's text, so an empty field stores an
     * empty string rather than keeping the old label, and each note is cleared to an empty string.
     */
    private fun saveCustomEvents() {
        // The map is fetched again rather than reusing the one read in onCreate, so the entries
        // edited are the ones present at save time.
        val events: MutableMap<Any?, Any?> = DataManager.getInstance().getCustomEvents()
        // A slot missing from the map gets a fresh EventMemo, so all ten keys hold a value. The
        // label and note assignments below then affect every slot, and the !! reads when building
        // customTitles cannot hit null. Existing entries are kept and edited in place.
        if (events[EventType.CUSTOM1] == null) events[EventType.CUSTOM1] = EventMemo(EventType.CUSTOM1)
        if (events[EventType.CUSTOM2] == null) events[EventType.CUSTOM2] = EventMemo(EventType.CUSTOM2)
        if (events[EventType.CUSTOM3] == null) events[EventType.CUSTOM3] = EventMemo(EventType.CUSTOM3)
        if (events[EventType.CUSTOM4] == null) events[EventType.CUSTOM4] = EventMemo(EventType.CUSTOM4)
        if (events[EventType.CUSTOM5] == null) events[EventType.CUSTOM5] = EventMemo(EventType.CUSTOM5)
        if (events[EventType.CUSTOM6] == null) events[EventType.CUSTOM6] = EventMemo(EventType.CUSTOM6)
        if (events[EventType.CUSTOM7] == null) events[EventType.CUSTOM7] = EventMemo(EventType.CUSTOM7)
        if (events[EventType.CUSTOM8] == null) events[EventType.CUSTOM8] = EventMemo(EventType.CUSTOM8)
        if (events[EventType.CUSTOM9] == null) events[EventType.CUSTOM9] = EventMemo(EventType.CUSTOM9)
        if (events[EventType.CUSTOM10] == null) events[EventType.CUSTOM10] = EventMemo(EventType.CUSTOM10)

        (events[EventType.CUSTOM1] as EventMemo?)?.label = titleEditText1.text.toString()
        (events[EventType.CUSTOM2] as EventMemo?)?.label = titleEditText2.text.toString()
        (events[EventType.CUSTOM3] as EventMemo?)?.label = titleEditText3.text.toString()
        (events[EventType.CUSTOM4] as EventMemo?)?.label = titleEditText4.text.toString()
        (events[EventType.CUSTOM5] as EventMemo?)?.label = titleEditText5.text.toString()
        (events[EventType.CUSTOM6] as EventMemo?)?.label = titleEditText6.text.toString()
        (events[EventType.CUSTOM7] as EventMemo?)?.label = titleEditText7.text.toString()
        (events[EventType.CUSTOM8] as EventMemo?)?.label = titleEditText8.text.toString()
        (events[EventType.CUSTOM9] as EventMemo?)?.label = titleEditText9.text.toString()
        (events[EventType.CUSTOM10] as EventMemo?)?.label = titleEditText10.text.toString()

        (events[EventType.CUSTOM1] as EventMemo?)?.note = ""
        (events[EventType.CUSTOM2] as EventMemo?)?.note = ""
        (events[EventType.CUSTOM3] as EventMemo?)?.note = ""
        (events[EventType.CUSTOM4] as EventMemo?)?.note = ""
        (events[EventType.CUSTOM5] as EventMemo?)?.note = ""
        (events[EventType.CUSTOM6] as EventMemo?)?.note = ""
        (events[EventType.CUSTOM7] as EventMemo?)?.note = ""
        (events[EventType.CUSTOM8] as EventMemo?)?.note = ""
        (events[EventType.CUSTOM9] as EventMemo?)?.note = ""
        (events[EventType.CUSTOM10] as EventMemo?)?.note = ""

        // A new HashMap holding exactly the ten custom keys, so any other entries the fetched map
        // may contain are not passed to storeCustomTitles.
        val customTitles: MutableMap<Any?, Any?> = hashMapOf()

        customTitles[EventType.CUSTOM1] = events[EventType.CUSTOM1]!!
        customTitles[EventType.CUSTOM2] = events[EventType.CUSTOM2]!!
        customTitles[EventType.CUSTOM3] = events[EventType.CUSTOM3]!!
        customTitles[EventType.CUSTOM4] = events[EventType.CUSTOM4]!!
        customTitles[EventType.CUSTOM5] = events[EventType.CUSTOM5]!!
        customTitles[EventType.CUSTOM6] = events[EventType.CUSTOM6]!!
        customTitles[EventType.CUSTOM7] = events[EventType.CUSTOM7]!!
        customTitles[EventType.CUSTOM8] = events[EventType.CUSTOM8]!!
        customTitles[EventType.CUSTOM9] = events[EventType.CUSTOM9]!!
        customTitles[EventType.CUSTOM10] = events[EventType.CUSTOM10]!!

        // Only the first SyncData found is used; the code treats it as the single record that
        // carries the custom titles.
        val realm: Realm = DataManager.getInstance().getRealm()
        val sync: SyncData? = realm.where(SyncData::class.java).findFirst()
        if (sync != null) {
            // The found object is managed by Realm, so it may only be modified inside a write
            // transaction; this is why beginTransaction comes before the three calls.
            realm.beginTransaction()
            sync.storeCustomTitles(customTitles)
            // Passes the current wall-clock time in milliseconds and then sets the minor version
            // to 0; what these values mean for syncing is decided inside SyncData.
            sync.resetModifiedAt(System.currentTimeMillis())
            sync.setMinorVersion(0)
        } else {
            // With no SyncData yet, a new unmanaged object is created and filled outside any
            // transaction, which Realm allows for unmanaged objects. Only copyToRealm needs the
            // open transaction.
            val userId: String = DataManager.getInstance().getUserId()
            val sync: SyncData = SyncData()
            sync.setUserId(userId)
            sync.storeCustomTitles(customTitles)
            realm.beginTransaction()
            realm.copyToRealm(sync)
        }
        // Commits whichever branch ran. Both branches open the transaction themselves, and Realm
        // rejects a commit with no open transaction, so any new branch added above must also call
        // beginTransaction.
        realm.commitTransaction()
    }
}
