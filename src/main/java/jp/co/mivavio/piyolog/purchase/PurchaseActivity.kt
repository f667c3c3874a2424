package jp.co.mivavio.piyolog.purchase

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import com.google.android.material.snackbar.Snackbar

import app.image.PurchaseApi

import app.input2.ProgressDialogFragment

import jp.co.mivavio.piyolog.BaseActivity
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.WebViewActivity

import app.billing.PurchaseManager

/**
 * Activity for handling the purchase flow for premium features.
 * Manages purchase, restore, and loading UI for premium subscription (monthly/yearly).
 */
class PurchaseActivity : BaseActivity(),
    PurchaseManager.PurchaseListener,
    PurchaseManager.SkuListener {

    // Root layout used as the Snackbar anchor
    lateinit var rootLayout: View

    lateinit var topPriceMonthlyTextView: TextView
    lateinit var topPriceYearlyTextView: TextView
    lateinit var bottomPriceMonthlyTextView: TextView
    lateinit var bottomPriceYearlyTextView: TextView
    lateinit var footerTextView: TextView
    lateinit var topPurchaseMonthlyButton: Button
    lateinit var topPurchaseYearlyButton: Button
    lateinit var topRestoreButton: Button
    lateinit var bottomPurchaseMonthlyButton: Button
    lateinit var bottomPurchaseYearlyButton: Button
    lateinit var bottomRestoreButton: Button
    lateinit var eulaButton: Button
    lateinit var privacyButton: Button
    lateinit var topPurchaseMonthlyButtonLayout: ViewGroup
    lateinit var topPurchaseYearlyButtonLayout: ViewGroup
    lateinit var topTrialCautionTextView: TextView
    lateinit var bottomPurchaseMonthlyButtonLayout: ViewGroup
    lateinit var bottomPurchaseYearlyButtonLayout: ViewGroup
    lateinit var bottomTrialCautionTextView: TextView
    lateinit var closeButton: ImageButton

    // ローディングダイアログ用
    private var progressDialog: ProgressDialogFragment? = null

    // ---------- LIFECYCLE ACTIVITY ----------

    /**
     * Called when the activity is created.
     * Sets up UI, listeners, and initializes purchase flow.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purchase)

        // UI元素をfindViewByIdで取得
        rootLayout = findViewById(R.id.root_layout)
        topPriceMonthlyTextView = findViewById(R.id.top_purchase_monthly_price_text_view)
        topPriceYearlyTextView = findViewById(R.id.top_purchase_yearly_price_text_view)
        bottomPriceMonthlyTextView = findViewById(R.id.bottom_purchase_monthly_price_text_view)
        bottomPriceYearlyTextView = findViewById(R.id.bottom_purchase_yearly_price_text_view)
        footerTextView = findViewById(R.id.premium_footer_text_view)
        topPurchaseMonthlyButton = findViewById(R.id.top_purchase_monthly_button)
        topPurchaseYearlyButton = findViewById(R.id.top_purchase_yearly_button)
        topRestoreButton = findViewById(R.id.top_restore_button)
        bottomPurchaseMonthlyButton = findViewById(R.id.bottom_purchase_monthly_button)
        bottomPurchaseYearlyButton = findViewById(R.id.bottom_purchase_yearly_button)
        bottomRestoreButton = findViewById(R.id.bottom_restore_button)
        eulaButton = findViewById(R.id.eula_button)
        privacyButton = findViewById(R.id.privacy_button)
        topPurchaseMonthlyButtonLayout = findViewById(R.id.top_purchase_monthly_button_layout)
        topPurchaseYearlyButtonLayout = findViewById(R.id.top_purchase_yearly_button_layout)
        topTrialCautionTextView = findViewById(R.id.top_trial_caution_text_view)
        bottomPurchaseMonthlyButtonLayout =
            findViewById(R.id.bottom_purchase_monthly_button_layout)
        bottomPurchaseYearlyButtonLayout = findViewById(R.id.bottom_purchase_yearly_button_layout)
        bottomTrialCautionTextView = findViewById(R.id.bottom_trial_caution_text_view)
        closeButton = findViewById(R.id.close_button)

        // Top and bottom button pairs map to the same SKUs, so either section starts the same
        // purchase.
        topPurchaseMonthlyButton.setOnClickListener {
            purchaseItem(PurchaseManager.getMonthlySku())
        }
        topPurchaseYearlyButton.setOnClickListener {
            purchaseItem(PurchaseManager.getYearlySku())
        }
        bottomPurchaseMonthlyButton.setOnClickListener {
            purchaseItem(PurchaseManager.getMonthlySku())
        }
        bottomPurchaseYearlyButton.setOnClickListener {
            purchaseItem(PurchaseManager.getYearlySku())
        }
        topRestoreButton.setOnClickListener {
            restorePurchases()
        }
        bottomRestoreButton.setOnClickListener {
            restorePurchases()
        }
        eulaButton.setOnClickListener {
            openEulaPage()
        }
        privacyButton.setOnClickListener {
            openPrivacyPage()
        }
        closeButton.setOnClickListener {
            finish()
        }

        // 購入リスナーを登録
        PurchaseManager.getInstance().purchaseListener = this

        // 価格テキストを初期表示
        updatePriceTexts()

        // The SKU listener is registered only when billing is not ready yet. Its
        // onSkuDetailsLoaded callback then refreshes the prices that updatePriceTexts already drew
        // from whatever getPrice returned before the connection finished.
        if (!PurchaseManager.getInstance().isBillingReady()) {
            PurchaseManager.getInstance().skuListener = this
            PurchaseManager.getInstance().startConnection()
        }

        // 既にプレミアムなら購入ボタンと注意書きを隠す
        if (PurchaseManager.getInstance().isPremium()) {
            // Both the top and bottom sections are hidden, so no purchase entry point remains for
            // an existing premium user.
            topPurchaseMonthlyButtonLayout.visibility = View.GONE
            topPurchaseYearlyButtonLayout.visibility = View.GONE
            topTrialCautionTextView.visibility = View.GONE
            bottomPurchaseMonthlyButtonLayout.visibility = View.GONE
            bottomPurchaseYearlyButtonLayout.visibility = View.GONE
            bottomTrialCautionTextView.visibility = View.GONE
        } else {
            // Runs only for users who are not premium when the screen opens. Premium users instead
            // have every purchase button and trial notice hidden.
            PurchaseManager.getInstance().restoreSavedPurchase()
        }
    }

    /**
     * Called when the activity is destroyed.
     * Clears the purchase manager's listeners that were registered by this activity.
     */
    override fun onDestroy() {
        super.onDestroy()

        // このActivityが登録したリスナーだけ解除
        val purchaseManager = PurchaseManager.getInstance()
        // PurchaseManager is a shared instance, so another PurchaseActivity may have registered
        // itself after this one. Clearing only when the listener is still this activity keeps that
        // newer screen's callbacks working and drops the reference to this destroyed activity.
        if (purchaseManager.purchaseListener == this) purchaseManager.purchaseListener = null
        if (purchaseManager.skuListener == this) purchaseManager.skuListener = null
    }

    /**
     * Initiates the purchase flow for the specified SKU.
     *
     * @param sku The SKU to purchase.
     */
    private fun purchaseItem(sku: String) {
        val purchaseManager = PurchaseManager.getInstance()
        // Returns before showLoading, so no dialog is left open that no callback would dismiss.
        if (!purchaseManager.isBillingReady()) {
            Snackbar.make(rootLayout, getString(R.string.premium_loading_item_info), Snackbar.LENGTH_SHORT)
                .show()
            return
        }
        // The loading dialog stays up across the asynchronous health check and the billing flow.
        // On success only a PurchaseListener callback hides it, so each listener callback must
        // call hideLoading.
        showLoading()
        PurchaseApi.getInstance().checkHealth(object : PurchaseApi.HealthListener {
            override fun success() {
                PurchaseManager.getInstance().launchPurchaseFlow(this@PurchaseActivity, sku)
            }

            // The health check failed before any billing call, so this is the only place that
            // dismisses the dialog on this path.
            override fun onFailure() {
                hideLoading()
                showConnectionErrorSnackbar()
            }
        })
    }

    /**
     * Initiates the restore purchases flow.
     */
    private fun restorePurchases() {
        val purchaseManager = PurchaseManager.getInstance()
        // Same guard as purchaseItem: no dialog is shown while billing is not ready.
        if (!purchaseManager.isBillingReady()) {
            Snackbar.make(rootLayout, getString(R.string.premium_loading_item_info), Snackbar.LENGTH_SHORT)
                .show()
            return
        }
        showLoading()
        PurchaseApi.getInstance().checkHealth(object : PurchaseApi.HealthListener {
            override fun success() {
                PurchaseManager.getInstance().restorePurchases()
            }

            override fun onFailure() {
                hideLoading()
                showConnectionErrorSnackbar()
            }
        })
    }

    /**
     * Updates the price texts for monthly and yearly subscriptions in the UI.
     */
    private fun updatePriceTexts() {
        val purchaseManager = PurchaseManager.getInstance()
        // Top and bottom sections show the same prices, so every SKU is written to both views here
        // and each view needs a matching update.
        topPriceMonthlyTextView.text = String.format(
            getString(R.string.premium_monthly_fee_format),
            purchaseManager.getPrice(PurchaseManager.getMonthlySku())
        )
        bottomPriceMonthlyTextView.text = String.format(
            getString(R.string.premium_monthly_fee_format),
            purchaseManager.getPrice(PurchaseManager.getMonthlySku())
        )
        topPriceYearlyTextView.text = String.format(
            getString(R.string.premium_yearly_fee_format),
            purchaseManager.getPrice(PurchaseManager.getYearlySku())
        )
        bottomPriceYearlyTextView.text = String.format(
            getString(R.string.premium_yearly_fee_format),
            purchaseManager.getPrice(PurchaseManager.getYearlySku())
        )
        // The footer format takes the monthly price first and the yearly price second. The
        // argument order must match the placeholders in R.string.premium_footer.
        footerTextView.text = String.format(
            getString(R.string.premium_footer),
            purchaseManager.getPrice(PurchaseManager.getMonthlySku()),
            purchaseManager.getPrice(PurchaseManager.getYearlySku())
        )
    }

    /**
     * Hides the loading dialog and resets the progress dialog reference.
     */
    private fun hideLoading() {
        // Nulling the reference makes repeated calls a no-op. Several callbacks call this even
        // when no dialog is showing, as in onSkuDetailsLoaded paths or after restoreSavedPurchase.
        progressDialog?.dismiss()
        progressDialog = null
    }

    /**
     * Shows the loading dialog and sets the progress dialog reference.
     */
    private fun showLoading() {
        progressDialog = ProgressDialogFragment.newInstance(getString(R.string.activity_setup_loading))
        progressDialog?.show(supportFragmentManager, "progress")
    }

    /**
     * Shows a Snackbar for connection errors.
     */
    private fun showConnectionErrorSnackbar() {
        Snackbar.make(
            rootLayout,
            getString(R.string.activity_input_code_connection_error),
            Snackbar.LENGTH_SHORT
        ).show()
    }

    /**
     * Opens the EULA (End User License Agreement) page in a WebView activity.
     */
    private fun openEulaPage() {
        val intent = Intent(applicationContext, WebViewActivity::class.java).apply {
            // Extras are looked up by these plain string keys, so the receiving activity must read
            // the same names.
            putExtra("url", getString(R.string.eula_url))
            putExtra("title", getString(R.string.activity_web_eula_page_title))
        }
        startActivity(intent)
    }

    /**
     * Opens the privacy policy page in a WebView activity.
     */
    private fun openPrivacyPage() {
        val intent = Intent(applicationContext, WebViewActivity::class.java).apply {
            putExtra("url", getString(R.string.privacy_url))
            putExtra("title", getString(R.string.activity_web_privacy_page_title))
        }
        startActivity(intent)
    }

    // ---------- LIFECYCLE PURCHASE ----------

    /**
     * Called when a purchase is pending.
     * Hides the loading UI and shows a pending message.
     */
    override fun onPurchasePending() {
        // A pending purchase does not finish the activity. Premium is granted later through
        // onPremiumGranted.
        hideLoading()
        Snackbar.make(rootLayout, "Pending...", Snackbar.LENGTH_SHORT).show()
    }

    /**
     * Called when the premium feature has been granted.
     * Hides the loading UI, shows a success message, and finishes the activity.
     */
    override fun onPremiumGranted() {
        hideLoading()
        Toast.makeText(this, getString(R.string.premium_complete_purchase), Toast.LENGTH_SHORT)
            .show()
        // The screen closes once premium is granted. The Toast is shown before finish so the user
        // still sees the confirmation.
        finish()
    }

    /**
     * Called when a purchase error occurs.
     * Hides the loading UI and shows an error message.
     */
    override fun onPurchaseError() {
        hideLoading()
        Snackbar.make(
            rootLayout,
            getString(R.string.premium_could_not_complete_purchase),
            Snackbar.LENGTH_SHORT
        ).show()
    }

    /**
     * Called when the purchase could not be completed.
     * Hides the loading UI and shows a message.
     */
    override fun onPurchaseCanceled() {
        hideLoading()
        Snackbar.make(
            rootLayout,
            getString(R.string.premium_could_not_complete_purchase),
            Snackbar.LENGTH_SHORT
        ).show()
    }

    // ---------- LIFECYCLE RESTORE ----------

    /**
     * Called when the result of a restore operation is received.
     * Hides the loading UI and, if restored, shows a success message and finishes the activity.
     *
     * @param restored True if purchases were restored successfully.
     */
    override fun onRestoreResult(restored: Boolean) {
        hideLoading()
        // A false result only dismisses the dialog. No message is shown and the activity stays
        // open so the user can still buy.
        if (restored) {
            Toast.makeText(this, getString(R.string.premium_complete_restore), Toast.LENGTH_SHORT)
                .show()
            // Closes the screen only after a successful restore. Failures go through
            // onRestoreFailed instead.
            finish()
        }
    }

    /**
     * Called when restoring purchases fails.
     * Hides the loading UI and shows an error message.
     */
    override fun onRestoreFailed() {
        hideLoading()
        Toast.makeText(this, "Failed to restore.", Toast.LENGTH_SHORT).show()
    }

    /**
     * Called when SKU details are successfully loaded.
     * Updates the price texts in the UI.
     */
    override fun onSkuDetailsLoaded() {
        // Called after the connection started in onCreate finishes. It redraws all five price
        // texts in one pass.
        updatePriceTexts()
    }

    /**
     * Called when billing is not ready.
     * Hides the loading UI and shows a not-ready message.
     */
    override fun onBillingUnavailable() {
        // Also dismisses any dialog left open if billing becomes unavailable during a purchase or
        // restore.
        hideLoading()
        Toast.makeText(this, "Not ready to restore.\nPlease try later.", Toast.LENGTH_SHORT).show()
    }
}
