/*
 * Wraps the sync client's supporter calls so that each result arrives on a small callback
 * interface of its own instead of the client's listener types. Each method passes the user id and
 * the stored client through unchanged and forwards success or failure one to one. The single
 * shared instance keeps no fields, so calls share no state.
 */
package Z8

import app.image.SyncApiClient
import app.model.Measurement
import jp.co.mivavio.piyolog.sync.SupporterConnection

/** The supporter screens' calls to the web API, through the sync client. */
class SupporterRepository private constructor() {
    interface FetchCallback {
        fun onLoaded(data: ArrayList<Supporter>)
        fun onFailure()
    }

    interface RequestCallback {
        fun onSuccess()
        fun onFailure()
    }

    interface AcceptCallback {
        fun onSuccess()
        fun onFailure()
    }

    interface StopCallback {
        fun onSuccess()
        fun onFailure()
    }

    /**
     * The client's connection list goes to onLoaded as is; Supporter is only an alias of the
     * connection type, so nothing is converted.
     */
    fun fetchSupporters(userId: String, client: Measurement, callback: FetchCallback) {
        SyncApiClient.getInstance().getConnectionsOfUser(userId, client,
            object : SyncApiClient.OnGetConnectionsOfUserListener {
                override fun onSuccess(connections: ArrayList<SupporterConnection>) = callback.onLoaded(connections)
                override fun onFailure() = callback.onFailure()
            })
    }

    /**
     * from, role, supporterId and code go straight to the client; supporterId and code may be
     * null, and nothing here checks which of them is set.
     */
    fun requestSupporter(userId: String, client: Measurement, screenName: String, babyId: String, from: Long,
                         role: Int, supporterId: String?, code: String?, callback: RequestCallback) {
        SyncApiClient.getInstance().requestAddSupporter(userId, client, screenName, babyId, from, role, supporterId, code,
            object : SyncApiClient.OnRequestAddSupporterListener {
                override fun onSuccess() = callback.onSuccess()
                override fun onFailure() = callback.onFailure()
            })
    }

    /** Answers a pending request with cancel_supporter_request, the API's one call on a request. */
    fun acceptRequest(userId: String, client: Measurement, supporter: Supporter, callback: AcceptCallback) {
        SyncApiClient.getInstance().cancelSupporterRequest(userId, client, supporter,
            object : SyncApiClient.OnCancelSupporterRequestListener {
                override fun onSuccess() = callback.onSuccess()
                override fun onFailure() = callback.onFailure()
            })
    }

    /**
     * As in acceptRequest, the whole supporter object is handed to the client, not just an id.
     */
    fun stopSupporter(userId: String, client: Measurement, supporter: Supporter, callback: StopCallback) {
        SyncApiClient.getInstance().stopSupporterConnection(userId, client, supporter,
            object : SyncApiClient.OnStopSupporterConnectionListener {
                override fun onSuccess() = callback.onSuccess()
                override fun onFailure() = callback.onFailure()
            })
    }

    /**
     * The private constructor and this instance make every caller share one repository.
     */
    companion object {
        val instance = SupporterRepository()
    }
}
