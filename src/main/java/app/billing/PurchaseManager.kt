/*
 * Wraps a Play Billing client for two subscription products and turns its results into calls on
 * PurchaseListener and SkuListener. initialize must run first: it sets the context and client,
 * starts the connection and loads the stored PremiumStatus. A successful setup loads product
 * details, which then query owned subscriptions, and it also resends any receipt left in shared
 * preferences. A purchased item is acknowledged and sent to PurchaseApi; the receipt, signature
 * and action are saved before the send and removed once an expire date comes back. isPremium reads
 * the in-memory premium flag first, then the stored status.
 */
package app.billing

import android.app.Activity
import android.content.Context
import android.util.Log
import app.image.PurchaseApi
import app.model.DataManager
import app.model.PremiumStatus
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import jp.co.mivavio.piyolog.AppController

/**
 * Acts as the client's purchase-update listener, registered in initialize; both listener fields
 * may be null, and each callback is skipped when its listener is null.
 */
class PurchaseManager : PurchasesUpdatedListener {

    /**
     * onPremiumGranted fires only after the server returns an expire date for a new purchase or a
     * resent saved receipt.
     */
    interface PurchaseListener {
        fun onPremiumGranted()
        fun onPurchasePending()
        fun onPurchaseError()
        fun onPurchaseCanceled()
        fun onBillingUnavailable()
        fun onRestoreResult(hasPurchase: Boolean)
        fun onRestoreFailed()
    }

    /**
     * Called once product details are stored, so getPrice returns real prices from then on.
     */
    interface SkuListener {
        fun onSkuDetailsLoaded()
    }

    private lateinit var context: Context
    private lateinit var billingClient: BillingClient

    /**
     * Set only to true, and only by a server reply; once set it overrides the stored status in
     * isPremium for the rest of the session.
     */
    private var premium = false
    private var subscriptionInfo: PremiumStatus? = null
    /**
     * True only after a setup result of OK and cleared on disconnect; startConnection returns
     * early while it is true.
     */
    private var connected = false
    /**
     * Last setup response code, -1 until the first setup result arrives.
     */
    private var setupResponseCode = -1

    /**
     * Maps product id to details from the latest successful query; while empty, launchPurchaseFlow
     * returns false and getPrice returns "loading".
     */
    private val skuDetailsMap = HashMap<String, SkuDetails>()

    var purchaseListener: PurchaseListener? = null
    var skuListener: SkuListener? = null

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the grace period isPremium adds after the stored expire
     * date.
     */
    private val cacheDurationMillis = 24 * 60 * 60 * 1000L

    /**
     * Only one receipt is kept under these keys, so saving a second purchase overwrites the first.
     */
    private val receiptKey = "purchase_receipt"
    private val signatureKey = "purchase_signature"
    private val actionKey = "purchase_action"

    companion object {
        private const val monthlySku  = "jp.co.mivavio.piyolog.premium.monthly"
        private const val yearlySku = "jp.co.mivavio.piyolog.premium.yearly"

        fun getMonthlySku(): String {
            return monthlySku
        }

        fun getYearlySku(): String {
            return yearlySku
        }

        @JvmStatic
        fun getInstance(): PurchaseManager {
            // Returns the instance held by AppController instead of building a new one.
            return AppController.getPurchaseManager()
        }
    }

    /**
     * Runs handlePurchase only on subscriptions not yet acknowledged; acknowledged ones are left
     * alone and any other response code is ignored.
     */
    private fun queryPurchases() {
        Log.d("Billing", "query async")
        billingClient.queryPurchasesAsync("subs") { billingResult, purchases ->

            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
                || billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                for (purchase in purchases) {
                    if (!purchase.isAcknowledged) {
                        handlePurchase(purchase)
                    }
                }
            }
        }
    }

    /**
     * Returns without saving or sending if babyProfile or measurement is null. When verification
     * fails, the saved receipt stays in place for restoreSavedPurchase to send on a later start.
     */
    private fun verifyNewPurchase(purchase: Purchase) {
        val receipt = purchase.originalJson
        val signature = purchase.signature
        val user = DataManager.getInstance().babyProfile ?: return
        val uuid = DataManager.getInstance().measurement ?: return
        // Kept until the server confirms, so it can be sent again on the next start
        savePurchaseData(receipt, signature, "NEW")
        PurchaseApi.getInstance().verifyPurchase(user.name, uuid, receipt, signature, "NEW", object :
            PurchaseApi.ExpireDateListener {
            override fun onFailure() {
                purchaseListener?.onPurchaseError()
            }

            override fun onExpireDate(expireDate: Long) {
                clearPurchaseData()
                premium = true
                purchaseListener?.onPremiumGranted()
            }

        })
    }

    private fun savePurchaseData(receipt: String, signature: String, action: String) {
        context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
            .edit()
            .putString(receiptKey, receipt)
            .putString(signatureKey, signature)
            .putString(actionKey, action)
            .apply()
    }

    /**
     * Already acknowledged purchases are skipped. The result arrives later on a callback, and only
     * a failure reaches the listener, as onPurchaseError.
     */
    private fun acknowledgePurchase(purchase: Purchase) {
        if (!purchase.isAcknowledged) {
            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
            billingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
                        || billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    Log.d("Billing", "Acknowledged")
                } else {
                    Log.d("Billing", "Failed to Acknowledge")
                    purchaseListener?.onPurchaseError()
                }
            }
        }
    }

    private fun clearPurchaseData() {
        context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
            .edit()
            .remove(receiptKey)
            .remove(signatureKey)
            .remove(actionKey)
            .apply()
    }

    /**
     * Acknowledging and verifying start together, and verification does not wait for the
     * acknowledge result. A pending item only notifies the listener, and any other state counts as
     * an error.
     */
    private fun handlePurchase(purchase: Purchase) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            Log.d("Billing", "OriginalJSON(Receipt)")
            Log.d("Billing", purchase.originalJson)
            Log.d("Billing", "Signature")
            Log.d("Billing", purchase.signature)

            acknowledgePurchase(purchase)
            verifyNewPurchase(purchase)
        } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
            purchaseListener?.onPurchasePending()
        } else {
            purchaseListener?.onPurchaseError()
        }
    }


    /**
     * Follows the same save-then-send path as verifyNewPurchase but with the action RESTORE. It
     * calls no listener, and a failed reply leaves the saved receipt in place.
     */
    private fun restorePurchase(purchase: Purchase) {
        Log.d("Billing", purchase.originalJson.toString())
        val user = DataManager.getInstance().babyProfile ?: return
        val uuid = DataManager.getInstance().measurement ?: return
        savePurchaseData(purchase.originalJson, purchase.signature, "RESTORE")
        PurchaseApi.getInstance().verifyPurchase(user.name, uuid, purchase.originalJson, purchase.signature, "RESTORE", object :
            PurchaseApi.ExpireDateListener {
            override fun onFailure() {
            }

            override fun onExpireDate(expireDate: Long) {
                clearPurchaseData()
                // Expired subscriptions are neither granted nor acknowledged
                if (expireDate < System.currentTimeMillis()) {
                    return
                } else {
                    premium = true
                    acknowledgePurchase(purchase)
                }
            }
        })
    }

    /**
     * An OK result with a list replaces the whole map, notifies skuListener and only then queries
     * purchases; any other result leaves the previous map untouched.
     */
    private fun loadSkuDetails() {
        Log.d("Billing", "load items")

        val skuList = ArrayList<String>()
        skuList.add(monthlySku)
        skuList.add(yearlySku)

        val skuDetailsParams = SkuDetailsParams.newBuilder()
            .setSkusList(skuList)
            .setType("subs")
            .build()

        billingClient.querySkuDetailsAsync(skuDetailsParams) { billingResult, list ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
                    && list != null) {
                Log.d("Billing", "load items completed")
                skuDetailsMap.clear()
                for (skuDetail in list) {
                    val productId = skuDetail.sku
                    skuDetailsMap[productId] = skuDetail

                    Log.d("Billing", "$productId:${skuDetail.price}")
                }
                skuListener?.onSkuDetailsLoaded()
                queryPurchases()
            }
        }
    }

    /**
     * Takes the first PremiumStatus row from Realm, or null when none exists, in which case
     * isPremium returns false unless premium is set.
     */
    fun loadSubscriptionInfo() {
        subscriptionInfo = DataManager.getInstance().realm.where(PremiumStatus::class.java).findFirst() as PremiumStatus?
    }

    /**
     * Returns false without starting anything when details for the id have not loaded or the
     * client is not ready. True means only that the flow was launched; the outcome arrives later
     * in onPurchasesUpdated.
     */
    fun launchPurchaseFlow(activity: Activity, sku: String): Boolean {
        val skuDetails = skuDetailsMap[sku] ?: return false
        if (!billingClient.isReady) return false
        val billingFlowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails)
            .build()
        billingClient.launchBillingFlow(activity, billingFlowParams)
        return true
    }

    /**
     * onRestoreResult(true) is sent as soon as owned subscriptions are found, before any
     * restorePurchase reply, so true means a purchase exists, not that premium was granted.
     */
    fun restorePurchases() {
        if (!billingClient.isReady) {
            purchaseListener?.onBillingUnavailable()
            return
        }
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
            .setProductType("subs")
            .build()) { billingResult, list ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d("Bill", "OK")
                    val hasPurchase = list.isNotEmpty()
                    if (hasPurchase) {
                        Log.d("Bill", "Not empty")
                        for (purchase in list) {
                            restorePurchase(purchase)
                        }
                        purchaseListener?.onRestoreResult(true)

                    } else {
                        Log.d("Bill", "Empty")
                        purchaseListener?.onRestoreResult(false)

                    }
                } else {
                    Log.d("Bill", "NG")
                    purchaseListener?.onRestoreFailed()
                }
            }
    }

    // Sends a purchase again whose verification did not finish before
    fun restoreSavedPurchase() {
        // Returns quietly when babyProfile, measurement or any of the three saved values is
        // missing. The saved action is resent unchanged, so a receipt saved by restorePurchase
        // goes out again as RESTORE.
        val user = DataManager.getInstance().babyProfile ?: return
        val uuid = DataManager.getInstance().measurement ?: return


        val prefs = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
        val savedReceipt = prefs.getString(receiptKey, null) ?: return
        val savedSignature = prefs.getString(signatureKey, null) ?: return
        val savedAction = prefs.getString(actionKey, null) ?: return


        PurchaseApi.getInstance().verifyPurchase(user.name, uuid, savedReceipt, savedSignature, savedAction, object :
            PurchaseApi.ExpireDateListener {
            override fun onFailure() {
                purchaseListener?.onPurchaseError()

            }

            override fun onExpireDate(expireDate: Long) {
                clearPurchaseData()

                premium = true
                purchaseListener?.onPremiumGranted()

            }

        })


    }

    /**
     * Setup sets connected only for OK but always stores the code. Details load and the saved
     * receipt is resent only when the client also reports ready.
     */
    fun startConnection() {
        if (connected) return

        Log.d("Billing", "start billing connection")
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                Log.d("Billing", "billing setup finished")

                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    connected = true
                }
                setupResponseCode = billingResult.responseCode

                if (billingClient.isReady) {
                    loadSkuDetails()
                    restoreSavedPurchase()
                }

            }

            // Clearing connected lets a later startConnection call connect again; nothing here
            // reconnects on its own.
            override fun onBillingServiceDisconnected() {
                Log.d("Billing", "billing service disconnected")
                connected = false
            }

        })
    }

    /**
     * OK or ITEM_ALREADY_OWNED with a list sends every purchase through handlePurchase. OK with a
     * null list falls through to the error branch, and only USER_CANCELED maps to
     * onPurchaseCanceled.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, list: MutableList<Purchase>?) {
        if ((billingResult.responseCode == BillingClient.BillingResponseCode.OK
                        || billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
                && list != null) {

            for (purchase in list) {
                handlePurchase(purchase)
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.d("Billing", "Purchase canceled")
            purchaseListener?.onPurchaseCanceled()
        } else {
            Log.d("Billing", "Purchase failed")
            purchaseListener?.onPurchaseError()
        }
    }

    /**
     * Must run before any member that reads context or billingClient, since both are lateinit and
     * reading them earlier throws. startConnection returns before setup finishes, so details and
     * purchases arrive later on callbacks.
     */
    fun initialize(context: Context) {
        this.context = context
        billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(this)
                .build()
        startConnection()
        loadSubscriptionInfo()
    }

    /**
     * Checks run in order: the session flag, then whether a stored status exists, then its date,
     * then its checksum; the first failed check returns false.
     */
    fun isPremium(): Boolean {
        if (premium) {
            return true
        }

        val sub = subscriptionInfo ?: return false

        // The stored status is trusted for one more day after its expire date
        val expireDate = sub.expireDate
        // With expireDate at noon, this check passes until noon the next day (expireDate +
        // 86,400,000 ms) and fails one millisecond later.
        if (expireDate + cacheDurationMillis < System.currentTimeMillis()) {
            return false
        }

        if (!sub.isChecksumValid) {
            return false
        }

        return true
        }


    fun isBillingReady(): Boolean = billingClient.isReady

    /**
     * Returns the store's formatted price, or the literal "loading" when no details are stored for
     * that id.
     */
    fun getPrice(sku: String): String {
        val skuDetails = skuDetailsMap[sku]
        return skuDetails?.price ?: "loading"
    }

}
