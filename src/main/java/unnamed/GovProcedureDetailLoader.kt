/*
 * Builds a coroutine body that fetches the detail of the procedure named by the activity intent's
 * psid extra and fills the activity's RecyclerView with a title header, text sections and link
 * lists. CoroutineLauncher only forwards a block to scope.launch, and the returned lambda is the
 * kind of block it takes. The lambda changes views directly, so it has to run on the main thread.
 */
package unnamed

import android.view.View
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView
import app.model.DataManager
import app.model.Measurement
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.childcare.GovProcedureDetailActivity
import jp.co.mivavio.piyolog.sync.PiyoLogGovApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object CoroutineLauncher {
    fun launch(scope: CoroutineScope, block: suspend CoroutineScope.() -> Unit): Job = scope.launch(block = block)
}

/**
 * Loads the procedure that [activity] was opened for and shows it: on success the list of its
 * sections replaces the error view; an unknown procedure shows the not-found text; any other failure
 * leaves the error view with its retry button.
 */
fun fetchProcedureDetail(
    activeChildId: String?,
    credential: Measurement?,
    activity: GovProcedureDetailActivity,
): suspend CoroutineScope.() -> Unit = {
    val psid = activity.intent.getStringExtra("psid") ?: ""
    val userId = DataManager.getInstance().userId
    val (status, detail) = if (userId == null || credential == null) {
        // Without a user id or credential no request is made, and 403 is used as the status, so
        // the view ends up in the generic error branch.
        Pair(403, null)
    } else {
        PiyoLogGovApi.shared.getProcedureDetail(userId, credential.value, credential.label, psid)
    }
    android.util.Log.d("ProcedureDetail", "child $activeChildId psid $psid status $status")
    val recyclerView = activity.findViewById<RecyclerView>(R.id.rules_recyclerview)
    val adapter = recyclerView.adapter as RuleAdapter
    if (detail == null) {
        // Only a 404 swaps the error group for the not-found text. Any other status with no detail
        // leaves the error group with its retry button.
        if (status == 404) {
            activity.findViewById<Group>(R.id.error_group).visibility = View.GONE
            activity.findViewById<View>(R.id.errors_notfound).visibility = View.VISIBLE
        }
    } else {
        activity.findViewById<Group>(R.id.error_group).visibility = View.GONE
        activity.findViewById<Group>(R.id.list_group).visibility = View.VISIBLE
        recyclerView.visibility = View.VISIBLE
        // The official name goes first as a style 1 (main) header. The sections and link lists
        // follow in this fixed order.
        adapter.add(SectionHeaderItem(detail.officialName, SectionKind.OVERVIEW, 1))
        GovProcedureDetailActivity.addSectionIfNotEmpty(adapter, "概要", detail.summary, SectionKind.OVERVIEW)
        GovProcedureDetailActivity.addSectionIfNotEmpty(adapter, "内容", detail.body, SectionKind.OVERVIEW)
        GovProcedureDetailActivity.addSectionIfNotEmpty(adapter, "対象者", detail.target, SectionKind.TARGET)
        GovProcedureDetailActivity.addSectionIfNotEmpty(adapter, "給付内容", detail.allowanceDetailBody, SectionKind.BENEFIT)
        GovProcedureDetailActivity.addSectionIfNotEmpty(adapter, "申請方法", detail.procedureMethod, SectionKind.PROCEDURE)
        GovProcedureDetailActivity.addSectionIfNotEmpty(adapter, "申請窓口", detail.counter, SectionKind.PROCEDURE)
        GovProcedureDetailActivity.addSectionIfNotEmpty(adapter, "連絡先", detail.contactName, SectionKind.CONTACT)
        GovProcedureDetailActivity.addLinkItems(adapter, "関連リンク", detail.relatedLinkList, SectionKind.LINK)
        GovProcedureDetailActivity.addLinkItems(adapter, "自治体のリンク", detail.muniServLinkList, SectionKind.LINK)
        GovProcedureDetailActivity.addLinkItems(adapter, "申請フォーム", detail.formLinkList, SectionKind.LINK)
        activity.invalidateOptionsMenu()
    }
}
