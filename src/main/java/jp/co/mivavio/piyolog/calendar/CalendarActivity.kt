/*
 * Shows a month calendar in a horizontal ViewPager2 whose page index counts months from January of
 * START_YEAR, with a second ViewPager2 of days inside a rounded half-modal panel. onCreate binds
 * every view, picks the first month from the "date" int extra or from today, and only then
 * registers the page callbacks. scrollToMonth, updateMonthTitle and updateTodayButton share one
 * index formula (year - START_YEAR) * 12 + month - 1, so changing START_YEAR or the formula in one
 * place breaks the others. Unless PurchaseManager reports premium, an adaptive banner is sized
 * from the root view's width after layout.
 */
package jp.co.mivavio.piyolog.calendar

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import java.time.LocalDate
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.calendar.edit.EditCalendarItemActivity
import unnamed.AdSizeManager
import jp.co.mivavio.piyolog.BaseActivity
import app.billing.PurchaseManager
import app.common.DateUtils
import app.common.Localizer
import unnamed.DayPagerAdapter
import unnamed.EdgeSide
import unnamed.MonthPagerAdapter
import unnamed.OffsetPageTransformer
import unnamed.RoundedOutlineProvider
import unnamed.applyGuideLineInsets
import unnamed.setOnSafeClickListener
import androidx.activity.enableEdgeToEdge

/**
 * カレンダー画面のアクティビティクラス。
 */
class CalendarActivity : BaseActivity() {

    /**
     * The property's generated getter would be named getViewModel and clash on the JVM with the
     * explicit getViewModel() below, so the getter is renamed; ViewModelProvider(this) scopes the
     * instance to this activity.
     */
    @get:JvmName("lazyViewModel")
    private val viewModel: CalendarViewModel by lazy { ViewModelProvider(this).get(CalendarViewModel::class.java) }

    /**
     * All lateinit views are assigned in onCreate; reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var view: View
    lateinit var adContainer: FrameLayout

    lateinit var monthViewPager: ViewPager2
    lateinit var monthTextView: TextView

    lateinit var halfModal: FrameLayout
    lateinit var halfModalBackground: View
    lateinit var dayViewPager: ViewPager2
    lateinit var dayViewBackground: View

    lateinit var actionButton: ImageButton

    lateinit var addButton: ConstraintLayout
    lateinit var todayButton: ConstraintLayout
    lateinit var todayButtonImageView: AppCompatImageView
    lateinit var todayButtonTextView: TextView

    var selection: CalendarSelection? = null
    var selectionIndex = 0

    /**
     * Starts null and is handed unchanged to AdSizeManager.applyAdaptiveSize.
     */
    var adView: AdView? = null

    companion object {
        /**
         * Year 2011 maps to pages 0–11; a "date" extra whose year falls outside
         * START_YEAR..END_YEAR is ignored in favour of the current month.
         */
        private const val START_YEAR = 2011
        private const val END_YEAR = 2030
        /**
         * MILLIS_300 delays opening the editor after launch; MILLIS_1000 is passed through to
         * AdSizeManager.
         */
        private const val MILLIS_300 = 300L
        private const val MILLIS_1000 = 1000L
        private const val MONTHS_PER_YEAR = 12
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge is enabled before super.onCreate, and the two guidelines then take the
        // system bar insets so content stays clear of the bars.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_calendar)

        // 月テンプレートビュー
        findViewById<Guideline>(R.id.month_guide_top).apply {
            applyGuideLineInsets(EdgeSide.Top)
        }
        findViewById<Guideline>(R.id.month_guide_bottom).apply {
            applyGuideLineInsets(EdgeSide.Bottom)
        }

        // 月ビュー
        findViewById<View>(R.id.month_header_back_button).apply {
            // Going through onBackPressedDispatcher lets any registered back callbacks run, the
            // same as the system back gesture.
            setOnSafeClickListener { onBackPressedDispatcher.onBackPressed() }
        }
        findViewById<View>(R.id.month_header_previous_month_button).apply {
            setOnSafeClickListener { moveBackPage() }
        }
        findViewById<View>(R.id.month_header_next_month_button).apply {
            setOnSafeClickListener { moveNextPage() }
        }

        view = findViewById(R.id.month_root_view)

        adContainer = findViewById(R.id.month_ad_container)

        monthViewPager = findViewById(R.id.month_header_view_pager)
        monthTextView = findViewById(R.id.month_header_text)

        halfModal = findViewById(R.id.month_half_modal)
        halfModalBackground = findViewById(R.id.month_half_modal_background)
        dayViewPager = findViewById(R.id.month_day_view_pager)
        dayViewBackground = findViewById(R.id.month_day_view_background)

        actionButton = findViewById(R.id.month_action_button)

        todayButton = findViewById(R.id.month_today_button)
        todayButtonImageView = findViewById(R.id.month_today_button_icon)
        todayButtonTextView = findViewById(R.id.month_today_button_text)

        addButton = findViewById(R.id.month_add_button)

        // 通知バナー
        val notificationBanner = view.findViewById<Button>(R.id.notification_banner_button)
        notificationBanner.setOnClickListener {
            val dialog = NotificationGuideDialog()
            dialog.show(supportFragmentManager, NotificationGuideDialog.TAG)
        }

        // ページャーの上下マージン設定
        val margin = resources.getDimensionPixelOffset(R.dimen.margin1500Dp)
        monthViewPager.adapter = MonthPagerAdapter(this)
        monthViewPager.setPageTransformer(OffsetPageTransformer(margin))
        // 0 is the default when the extra is absent and means "no target date"; otherwise
        // DateUtils.dateFromInt converts the int to a date.
        val date = intent.getIntExtra("date", 0)
        if (date != 0) {
            val targetDate = DateUtils.dateFromInt(date)
            val displayYear = DateUtils.getYear(targetDate)
            val displayMonth = DateUtils.getMonth(targetDate)
            if (displayYear in START_YEAR..END_YEAR) {
                // 画面表示を取得した日付にあわせる
                scrollToMonth(displayYear, displayMonth, smooth = false)
            } else {
                val now = LocalDate.now()
                scrollToMonth(now.year, now.monthValue, smooth = false)
            }
        } else {
            // 現在の年と月に移動する
            val now = LocalDate.now()
            scrollToMonth(now.year, now.monthValue, smooth = false)
        }
        // Registered after the initial scroll, so the title and today button for the first page
        // come from scrollToMonth's direct updates, not from this callback.
        monthViewPager.registerOnPageChangeCallback(MonthPageCallback(this))
        dayViewPager.adapter = DayPagerAdapter(this)
        dayViewPager.setPageTransformer(OffsetPageTransformer(margin))
        dayViewPager.registerOnPageChangeCallback(DayPageCallback(this))

        // ハーフモーダルを角丸にするため、カスタムのアウトラインを設定する。
        val cornerRadius = halfModal.context.resources.getDimensionPixelSize(R.dimen.corner16Dp).toFloat()
        val density = resources.displayMetrics.density
        // The provider receives both the screen density and the pixel radius read from corner16Dp.
        halfModal.outlineProvider = RoundedOutlineProvider(density, cornerRadius)

        // Only when launched with a date extra, the editor opens after 300 ms, preset to today's
        // date.
        view.postDelayed({
            if (date != 0) openEditActivity(LocalDate.now())
        }, MILLIS_300)

        // Smooth-scrolls to the current month; updateTodayButton disables this button while that
        // month is already shown.
        todayButton.setOnClickListener {
            val today = LocalDate.now()
            scrollToMonth(today.year, today.monthValue, true)
        }

        // カレンダー追加ボタンをクリックした時の処理
        addButton.setOnClickListener {
            openEditActivity(LocalDate.now())
        }

        // アクションオーバーレイボタンをクリックした時の処理
        actionButton.setOnClickListener {
            // The overlay button swaps itself for the add and today buttons; nothing in this class
            // hides them again.
            actionButton.isVisible = false
            addButton.isVisible = true
            todayButton.isVisible = true
        }

        // Premium users return here, so anything added below this point in onCreate is skipped for
        // them.
        if (PurchaseManager.getInstance().isPremium()) {
            adContainer.isVisible = false
            return
        }
        // Posted so it runs after layout; before that view.width is 0 and the banner width would
        // come out as 0.
        view.post {
            applyAdaptiveSize()
        }

    }

    /**
     * 現在の幅に応じた適応型バナー広告のサイズを取得する。
     * @return 適応型バナー広告のサイズ
     */
    fun getAdaptiveAdSize(): AdSize {
        val density = resources.displayMetrics.density
        // Converts pixels to dp for the ads SDK, e.g. 1080 px at density 2.75 gives 392.
        val adWidth = (view.width / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    /**
     * [CalendarViewModel]を取得する。
     * @return カレンダー画面の [CalendarViewModel]
     */
    fun getViewModel(): CalendarViewModel = viewModel

    /**
     * 指定年月のページへスクロールする。
     * @param year 年
     * @param month 月
     * @param smooth スムーススクロールするか否か
     */
    fun scrollToMonth(year: Int, month: Int, smooth: Boolean) {
        // Example: March 2024 gives (2024 - 2011) * 12 = 156, plus 3 - 1, which is position 158.
        val offset = (year - START_YEAR) * MONTHS_PER_YEAR
        val position = month - 1 + offset
        monthViewPager.setCurrentItem(position, smooth)
        updateMonthTitle(position)
        // ボタン制御
        updateTodayButton(position)
    }

    /**
     * カレンダー編集画面へ遷移する。
     * @param date 遷移先の日付
     */
    fun openEditActivity(date: LocalDate) {
        val intent = Intent(this, EditCalendarItemActivity::class.java)
        intent.putExtra("selectDate", true)
        intent.putExtra("year", date.year)
        intent.putExtra("month", date.monthValue)
        intent.putExtra("day", date.dayOfMonth)
        startActivity(intent)
    }

    private fun moveBackPage() {
        // 月ページを一つ前へ移動する
        val current = monthViewPager.currentItem
        // Clamped at page 0, so pressing previous on the first month leaves the pager where it is.
        val index = if (current > 0) current - 1 else 0
        monthViewPager.setCurrentItem(index, true)
    }

    private fun moveNextPage() {
        // 月ページを一つ後へ移動する (held at the last page)
        val last = (monthViewPager.adapter?.itemCount ?: 1) - 1
        monthViewPager.setCurrentItem(minOf(monthViewPager.currentItem + 1, last), true)
    }

    /**
     * 月タイトルを更新する。
     * @param position 月ページビューのページ数
     */
    fun updateMonthTitle(position: Int) {
        // Inverse of scrollToMonth: position 158 gives 158 / 12 = 13, so 2024, and 158 % 12 + 1 =
        // 3, so March.
        val y = position / MONTHS_PER_YEAR + START_YEAR
        val m = position % MONTHS_PER_YEAR + 1
        val format = Localizer.getInstance()
        monthTextView.text = format.formatYearMonth(y, m)
    }

    /**
     * Disables and greys out the today button when the page is the current month; otherwise
     * re-enables it and tints it with the theme's colorAccent, and if that attribute does not
     * resolve the previous colours stay.
     */
    fun updateTodayButton(position: Int) {
        val y = position / MONTHS_PER_YEAR + START_YEAR
        val m = position % MONTHS_PER_YEAR + 1
        val today = LocalDate.now()
        if (today.year == y && today.monthValue == m) {
            todayButton.isEnabled = false
            todayButtonTextView.setTextColor(getColor(R.color.todayButtonDisable))
            todayButtonImageView.imageTintList =
                ColorStateList.valueOf(getColor(R.color.todayButtonDisable))
        } else {
            todayButton.isEnabled = true
            val value = TypedValue()
            if (this.theme.resolveAttribute(R.attr.colorAccent, value, true)) {
                val color = getColor(value.resourceId)
                todayButtonTextView.setTextColor(color)
                todayButtonImageView.imageTintList = ColorStateList.valueOf(color)
            }
        }
    }

    /**
     * Applies the adaptive banner size to the ad container.
     */
    private fun applyAdaptiveSize() {
        // The lambda lets AdSizeManager ask, whenever it calls it, whether this activity has been
        // destroyed; MILLIS_1000 is passed along unchanged.
        AdSizeManager.applyAdaptiveSize(
            adContainer,
            adView,
            getAdaptiveAdSize(),
            MILLIS_1000
        ) { !isDestroyed }
    }
}
