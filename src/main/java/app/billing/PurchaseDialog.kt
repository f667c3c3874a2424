/*
 * Shows a subscription purchase dialog with monthly and yearly plans, their prices, a restore
 * action and links to the EULA and privacy pages. Prices come from the PurchaseManager singleton
 * when the view is built, and again whenever SKU details arrive through onSkuDetailsLoaded. A
 * purchase or restore first checks that billing is ready, then shows a progress dialog and asks
 * PurchaseApi for a health check. Only when that check succeeds does the dialog register itself as
 * purchaseListener and hand off to PurchaseManager. Each PurchaseListener callback closes the
 * progress dialog before it reports the outcome.
 */
package app.billing

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.google.android.material.snackbar.Snackbar
import app.image.PurchaseApi
import app.input2.ProgressDialogFragment
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.WebViewActivity

/**
 * Implements both listener interfaces so the manager can call back into it. It registers as
 * skuListener only in onCreateView, and as purchaseListener only after a health check succeeds.
 */
class PurchaseDialog :
    DialogFragment(),
    PurchaseManager.PurchaseListener,
    PurchaseManager.SkuListener {
    /**
     * These lateinit views are assigned in onCreateView. Reading one before that, for example from
     * updatePrices or a Snackbar callback, throws UninitializedPropertyAccessException. rootLayout
     * is the anchor for every Snackbar.
     */
    lateinit var rootLayout: View
    lateinit var topPriceMonthlyTextView: TextView
    lateinit var topPriceYearlyTextView: TextView
    lateinit var footerTextView: TextView
    lateinit var topPurchaseMonthlyButton: Button
    lateinit var topPurchaseYearlyButton: Button
    lateinit var topRestoreButton: Button
    lateinit var eulaButton: Button
    lateinit var privacyButton: Button
    /**
     * Non-null only while a purchase or restore is in progress, that is, from showLoading until
     * dismissLoading.
     */
    private var loadingDialog: ProgressDialogFragment? = null

    private fun onMonthlyClick(view: View) {
        purchase(PurchaseManager.getMonthlySku())
    }

    private fun onYearlyClick(view: View) {
        purchase(PurchaseManager.getYearlySku())
    }

    private fun onRestoreClick(view: View) {
        restorePurchases()
    }

    private fun onEulaClick(view: View) {
        openEulaPage()
    }

    private fun onPrivacyClick(view: View) {
        openPrivacyPage()
    }

    private fun onCloseClick(view: View) {
        dismiss()
    }

   override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * A Toast belongs to the activity, so it stays visible after dismiss() below removes this
     * dialog and its rootLayout.
     */
    override fun onPremiumGranted() {
        dismissLoading()
        Toast
            .makeText(
                activity,
                getString(R.string.premium_complete_purchase),
                Toast.LENGTH_SHORT,
            ).show()
        dismiss() // ダイアログ閉じる
    }

    override fun onPurchasePending() {
        dismissLoading()
        Snackbar
            .make(
                rootLayout,
                "Pending...",
                Snackbar.LENGTH_SHORT,
            ).show()
    }

    override fun onPurchaseCanceled() {
        dismissLoading()
        Snackbar
            .make(
                rootLayout,
                getString(R.string.premium_could_not_complete_purchase),
                Snackbar.LENGTH_SHORT,
            ).show()
    }

    override fun onPurchaseError() {
        dismissLoading()
        Snackbar
            .make(
                rootLayout,
                getString(R.string.premium_could_not_complete_purchase),
                Snackbar.LENGTH_SHORT,
            ).show()
    }

    /**
     * When restored is false, only the progress dialog is closed. No message is shown and the
     * purchase dialog stays open.
     */
    override fun onRestoreResult(restored: Boolean) {
        dismissLoading()
        if (restored) {
            Toast
                .makeText(
                    activity,
                    getString(R.string.premium_complete_restore),
                    Toast.LENGTH_SHORT,
                ).show()
            dismiss()
        }
    }

    override fun onRestoreFailed() {
        dismissLoading()
        Toast
            .makeText(
                activity,
                "Failed to restore.",
                Toast.LENGTH_SHORT,
            ).show()
    }

    override fun onBillingUnavailable() {
        dismissLoading()
        Toast
            .makeText(
                activity,
                "Not ready to restore.\nPlease try later.",
                Toast.LENGTH_SHORT,
            ).show()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view = inflater.inflate(R.layout.fragment_purchase_dialog, container, false)
        rootLayout = view.findViewById(R.id.root_layout)
        topPriceMonthlyTextView = view.findViewById(R.id.top_purchase_monthly_price_text_view)
        topPriceYearlyTextView = view.findViewById(R.id.top_purchase_yearly_price_text_view)
        footerTextView = view.findViewById(R.id.premium_footer_text_view)
        topPurchaseMonthlyButton = view.findViewById(R.id.top_purchase_monthly_button)
        topPurchaseYearlyButton = view.findViewById(R.id.top_purchase_yearly_button)
        topRestoreButton = view.findViewById(R.id.top_restore_button)
        eulaButton = view.findViewById(R.id.eula_button)
        privacyButton = view.findViewById(R.id.privacy_button)
        topPurchaseMonthlyButton.setOnClickListener { onMonthlyClick(it) }
        topPurchaseYearlyButton.setOnClickListener { onYearlyClick(it) }
        topRestoreButton.setOnClickListener { onRestoreClick(it) }
        eulaButton.setOnClickListener { onEulaClick(it) }
        privacyButton.setOnClickListener { onPrivacyClick(it) }

        // Fills the price labels with whatever the manager holds now. If billing is not ready, the
        // skuListener set below lets the manager call onSkuDetailsLoaded, which fills them again.
        updatePrices()
        val closeButton = view.findViewById<ImageButton>(R.id.close_button)
        closeButton.setOnClickListener { onCloseClick(it) }
        val manager = PurchaseManager.getInstance()
        // Connects only when billing is not ready. If it is already ready, the prices filled above
        // are kept as they are and no listener is set.
        if (!manager.isBillingReady()) {
            manager.skuListener = this
            manager.startConnection()
        }
        return view
    }

    /**
     * Works even when no progress dialog is showing, because loadingDialog is null then. Setting
     * it to null means a second call does nothing.
     */
    private fun dismissLoading() {
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    private fun showConnectionError() {
        Snackbar
            .make(rootLayout, getString(R.string.activity_input_code_connection_error), Snackbar.LENGTH_SHORT)
            .show()
    }

    override fun onSkuDetailsLoaded() {
        updatePrices()
    }

    /**
     * Each call rewrites all three labels. The footer format takes two arguments, monthly price
     * first and yearly price second, so their order must match the string resource.
     */
    private fun updatePrices() {
        val manager = PurchaseManager.getInstance()
        topPriceMonthlyTextView.text = String.format(getString(R.string.premium_monthly_fee_format), manager.getPrice(PurchaseManager.getMonthlySku()))
        topPriceYearlyTextView.text = String.format(getString(R.string.premium_yearly_fee_format), manager.getPrice(PurchaseManager.getYearlySku()))
        footerTextView.text = String.format(
            getString(R.string.premium_footer),
            manager.getPrice(PurchaseManager.getMonthlySku()),
            manager.getPrice(PurchaseManager.getYearlySku()),
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Opens WebViewActivity, which receives the page address and the title through the "url" and
     * "title" extras.
     */
    private fun openEulaPage() {
        val i = Intent(activity?.applicationContext, WebViewActivity::class.java)
        i.putExtra("url", getString(R.string.eula_url))
        i.putExtra("title", getString(R.string.activity_web_eula_page_title))
        startActivity(i)
    }

    /**
     * Creates a new progress fragment on each call and stores it in loadingDialog. It is shown
     * under the tag "progress" only when fragmentManager is non-null; otherwise the reference is
     * kept but nothing appears.
     */
    private fun showLoading() {
        loadingDialog =
            ProgressDialogFragment.newInstance(
                getString(R.string.activity_setup_loading),
            )
        fragmentManager?.let { loadingDialog?.show(it, "progress") }
    }

    private fun openPrivacyPage() {
        val i = Intent(activity?.applicationContext, WebViewActivity::class.java)
        i.putExtra("url", getString(R.string.privacy_url))
        i.putExtra("title", R.string.activity_web_privacy_page_title)
        startActivity(i)
    }

    /**
     * The steps run in this order: billing readiness check, then the loading dialog, then the
     * server health check. Because purchaseListener is set only inside success, manager callbacks
     * reach this dialog only after the health check passes. For example, tapping the monthly
     * button before billing connects shows premium_loading_item_info and starts nothing.
     */
    private fun purchase(sku: String) {
        if (!PurchaseManager.getInstance().isBillingReady()) {
            Snackbar
                .make(
                    rootLayout,
                    getString(R.string.premium_loading_item_info),
                    Snackbar.LENGTH_SHORT,
                ).show()
            return
        }
        showLoading()
        val api = PurchaseApi.getInstance()
        api.checkHealth(
            object : PurchaseApi.HealthListener {
                override fun success() {
                    val manager = PurchaseManager.getInstance()
                    manager.purchaseListener = this@PurchaseDialog
                    manager.launchPurchaseFlow(this@PurchaseDialog.activity!!, sku)
                }

                // Undoes showLoading and reports a connection error. PurchaseManager is never
                // called on this path.
                override fun onFailure() {
                    dismissLoading()
                    showConnectionError()
                }
            },
        )
    }

    /**
     * Uses the same readiness check and health check as purchase. The outcome arrives later
     * through onRestoreResult, onRestoreFailed or onBillingUnavailable.
     */
    private fun restorePurchases() {
        if (!PurchaseManager.getInstance().isBillingReady()) {
            Snackbar
                .make(
                    rootLayout,
                    getString(R.string.premium_loading_item_info),
                    Snackbar.LENGTH_SHORT,
                ).show()
            return
        }
        showLoading()
        val api = PurchaseApi.getInstance()
        api.checkHealth(
            object : PurchaseApi.HealthListener {
                override fun success() {
                    val manager = PurchaseManager.getInstance()
                    manager.purchaseListener = this@PurchaseDialog
                    manager.restorePurchases()
                }

                override fun onFailure() {
                    dismissLoading()
                    showConnectionError()
                }
            },
        )
    }

    /**
     * Builds a plain Dialog with the title bar removed. requestWindowFeature is called before
     * setContentView, which is the order Android requires.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.fragment_purchase_dialog)
        return dialog
    }
}
