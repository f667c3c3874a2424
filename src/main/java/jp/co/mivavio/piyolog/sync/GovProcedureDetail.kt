/*
 * Turns one JSON object describing a public service or application procedure into an immutable
 * record of mostly string fields, then offers display helpers over that record. The companion
 * fromJson reads every key eagerly inside one try block, so the record either comes out complete
 * or not at all. Empty strings stand for absent values throughout: the has* predicates test
 * emptiness to decide whether a group of fields has anything to show. The formatting helpers for
 * contact address and phone, governing law, date-time ranges and target age join only the
 * non-empty parts. hasUsage calls isProcedure, which is just hasProcedure, so the procedure fields
 * change how the usage fields are judged.
 */
package jp.co.mivavio.piyolog.sync

import java.util.Objects
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the parsed values as plain strings except for the two Int type codes, the two Boolean
 * flags and the list fields. Numeric-looking values such as ages, months and age classes stay as
 * text and are parsed only when targetAge formats them. Being a data class, equality and copy
 * cover all of these properties.
 */
data class GovProcedureDetail(
    val psid: String,                               // サービスID
    val serviceCode: String,                        // サービスコード
    val officialName: String,                       // サービス名称
    val aliasName: String,                          // サービス名称（別名）
    val summary: String,                            // 概要・定義
    val body: String,                               // 本文
    val target: String,                             // 対象者
    val targetAgeFrom: String,                      // 対象者・年齢
    val targetAgeInMonthsFrom: String,              // 対象者・年齢（月）
    val targetAgeClassFrom: String,                 // 対象者・年齢クラス（1：以上、それ以外：超過）
    val targetAgeTo: String,                        // 対象者・年齢
    val targetAgeInMonthsTo: String,                // 対象者・年齢（月）
    val targetAgeClassTo: String,                   // 対象者・年齢クラス（3：以下、それ以外：未満）
    val targetAgeCondition: String,                 // 対象者・年齢条件
    val allowanceDetailBody: String,                // 給付内容
    val allowanceDetailFinancialSupport: String,    // 給付内容・金銭的支援
    val allowanceDetailMaterialSupport: String,     // 給付内容・物的支援
    val usageFee: String,                           // 利用料
    val conditionForUsageFee: String,               // 利用料の条件
    val supportPeriodDateFrom: String,              // 受給期間・実施期間（開始日）
    val supportPeriodTimeFrom: String,              // 受給期間・実施時間（開始時間）
    val supportPeriodDateTo: String,                // 受給期間・実施期間（終了日）
    val supportPeriodTimeTo: String,                // 受給期間・実施時間（終了時間）
    val supportPeriodCase: String,                  // 受給期間・実施期間のケース
    val locationName: String,                       // 対象とする場所
    val locationAddress: String,                    // 対象とする場所・住所
    val capacity: String,                           // 想定利用人数
    val usageTimeFrom: String,                      // 利用時間（開始時間）
    val usageTimeTo: String,                        // 利用時間（終了時間）
    val usageTimeCase: String,                      // 利用時間のケース
    val particularDate: String,                     // 特定の日などに実施
    val holiday: String,                            // 休業日
    val usageMethod: String,                        // 利用方法
    val eligiblePerson: String,                     // 申請者・申請資格
    val procedureMethod: String,                    // 申請方法
    val procedurePeriodDateFrom: String,            // 申請日（開始日）
    val procedurePeriodTimeFrom: String,            // 申請時間（開始時間）
    val procedurePeriodDateTo: String,              // 申請日（終了日）
    val procedurePeriodTimeTo: String,              // 申請時間（終了時間）
    val procedurePeriodCase: String,                // 申請期間のケース
    val isEApplicable: Boolean,                     // 電子申請可否
    val requirements: String,                       // 申請条件
    val documentsFormList: List<String>,            // 申請書類
    val documentsSample: String,                    // 申請書類の見本
    val counter: String,                            // 申請窓口・申請場所
    val relatedLinkList: List<GovLink>,             // 関連リンク
    val muniServLinkList: List<GovLink>,            // 自治体独自の関連リンク
    val formLinkList: List<GovLink>,                // 申請フォーム
    val contactName: String,                        // 連絡先・担当部署
    val contactTelNo: String,                       // 連絡先・電話番号
    val contactExtensionNo: String,                 // 連絡先・内線
    val contactEmailAddress: String,                // 連絡先・メールアドレス
    val contactFromUrl: String,                     // 連絡先・フォームURL
    val contactNotes: String,                       // 連絡先・備考
    val contactPostalNumber: String,                // 連絡先・郵便番号
    val contactAddress: String,                     // 連絡先・住所
    val targetArea: String,                         // 対象地域
    val targetGroupArea: String,                    // 対象地域グループ
    val targetType: Int,                            // 対象の種別
    val notes: String,                              // 注意事項
    val jurisdictionOrganization: String,           // 所管組織
    val jurisdictionDepartment: String,             // 所管部署
    val hpUpdatedDate: String,                      // ホームページ更新日
    val openDataUpdateInfoUpdatedDate: String,      // 最終更新日
    val openDataUpdateInfoUpdatedBy: String,        // 最終更新者
    val openDataUpdateInfoUpdatedContents: String,  // 直近更新内容
    val procedureType: Int,                         // 手続きの種別
    val governingLawName: String,                   // 根拠法令・名称
    val governingLawClause: String,                 // 根拠法令・条項
    val tagCategoryList: List<String>,              // タグ・カテゴリ
    val tagTargetList: List<String>,                // タグ・利用対象者
    val tagContentsList: List<String>,              // タグ・内容
    val isUsageConsideration: Boolean,
    val openStartDatetime: String,                  // 公開開始日時
    val openEndDatetime: String,                    // 公開終了日時
    val procedureVersion: String,                   // 手続きのバージョン
    val updateDateTime: String                      // 更新日時
) {
    companion object {
        /**
         * Returns a populated record, or null when parsing throws JSONException, for example when
         * any required key is missing or an array element is not an object. Every key read here is
         * mandatory: there is no optional lookup, so a single absent field discards the whole
         * record rather than leaving that field empty.
         */
        fun fromJson(json: JSONObject): GovProcedureDetail? {
            // All reads sit in one try, so the first failing lookup jumps straight to the catch
            // and the values read before it are dropped.
            try {
                // サービスID
                val psid = json.getString("psid")

                // サービス概要
                val serviceCode = json.getString("service_code")
                val officialName = json.getString("official_name")
                val aliasName = json.getString("alias_name")
                val summary = json.getString("summary")
                val body = json.getString("body")

                // 対象者
                val target = json.getString("target")
                // Each age bound arrives as three separate strings for years, months and class.
                // targetAge later combines them and picks the comparison words.
                val targetAgeFrom = json.getString("target_age_from")
                val targetAgeInMonthsFrom = json.getString("target_age_in_months_from")
                val targetAgeClassFrom = json.getString("target_age_class_from")
                val targetAgeTo = json.getString("target_age_to")
                val targetAgeInMonthsTo = json.getString("target_age_in_months_to")
                val targetAgeClassTo = json.getString("target_age_class_to")
                val targetAgeCondition = json.getString("target_age_condition")

                // 給付内容
                val allowanceDetailBody = json.getString("allowance_detail_body")
                val allowanceDetailFinancialSupport = json.getString("allowance_detail_financial_support")
                val allowanceDetailMaterialSupport = json.getString("allowance_detail_material_support")

                // 利用料
                val usageFee = json.getString("usage_fee")
                val conditionForUsageFee = json.getString("condition_for_usage_fee")

                // 受給（実施）期間・時間
                val supportPeriodDateFrom = json.getString("support_period_date_from")
                val supportPeriodTimeFrom = json.getString("support_period_time_from")
                val supportPeriodDateTo = json.getString("support_period_date_to")
                val supportPeriodTimeTo = json.getString("support_period_time_to")
                val supportPeriodCase = json.getString("support_period_case")

                // 対象とする場所
                val locationName = json.getString("location_name")
                val locationAddress = json.getString("location_address")

                // 想定利用者数
                val capacity = json.getString("capacity")

                // 利用時間
                val usageTimeFrom = json.getString("usage_time_from")
                val usageTimeTo = json.getString("usage_time_to")
                val usageTimeCase = json.getString("usage_time_case")

                // 利用方法
                val particularDate = json.getString("particular_date")
                val holiday = json.getString("holiday")
                val usageMethod = json.getString("usage_method")

                // 申請方法
                val eligiblePerson = json.getString("eligible_person")
                val procedureMethod = json.getString("procedure_method")
                // The application start and end are split into separate date and time strings.
                // procedurePeriodDateTimeFrom and procedurePeriodDateTimeTo rejoin them through
                // makeDateTime.
                val procedurePeriodDateFrom = json.getString("procedure_period_date_from")
                val procedurePeriodTimeFrom = json.getString("procedure_period_time_from")
                val procedurePeriodDateTo = json.getString("procedure_period_date_to")
                val procedurePeriodTimeTo = json.getString("procedure_period_time_to")
                val procedurePeriodCase = json.getString("procedure_period_case")
                // getBoolean is used for this flag, so the JSON value must be readable as a
                // boolean; otherwise JSONException ends the parse.
                val isEApplicable = json.getBoolean("is_e_applicable")
                val requirements = json.getString("requirements")
                // The JSON array holds objects, and each one carries its text under
                // documents_form; only that string is kept, in array order. An empty array yields
                // an empty list, while an element that lacks the key aborts the parse.
                val documentsFormList = ArrayList<String>()
                json.getJSONArray("documents_form_list").apply {
                    for (i in 0 until this.length()) {
                        this.getJSONObject(i).getString("documents_form").let { documentsFormList.add(it) }
                    }
                }
                val documentsSample = json.getString("documents_sample")
                val counter = json.getString("counter")

                // 関連リンク
                val relatedLinkList = ArrayList<GovLink>()
                // Each related link element must supply both a URI key and a title key. Both are
                // read from the same element and wrapped in a GovLink, keeping array order. The
                // municipal and form link lists below follow the same shape with their own key
                // prefixes.
                json.getJSONArray("related_link_list").apply {
                    for (i in 0 until this.length()) {
                        val linkUrl = this.getJSONObject(i).getString("related_link_uri")
                        val linkTitle = this.getJSONObject(i).getString("related_link_title")
                        relatedLinkList.add(GovLink(
                            uri = Objects.requireNonNull<String>(linkUrl),
                            title = Objects.requireNonNull<String>(linkTitle)
                        ))
                    }
                }

                // 自治体独自の関連リンク
                val muniServLinkList = ArrayList<GovLink>()
                json.getJSONArray("muni_serv_link_list").apply {
                    for (i in 0 until this.length()) {
                        val linkUrl = this.getJSONObject(i).getString("muni_serv_link_uri")
                        val linkTitle = this.getJSONObject(i).getString("muni_serv_link_title")
                        muniServLinkList.add(GovLink(
                            uri = Objects.requireNonNull<String>(linkUrl),
                            title = Objects.requireNonNull<String>(linkTitle)
                        ))
                    }
                }

                // 申請フォームのリンク
                val formLinkList = ArrayList<GovLink>()
                json.getJSONArray("form_link_list").apply {
                    for (i in 0 until this.length()) {
                        val linkUrl = this.getJSONObject(i).getString("form_link_uri")
                        val linkTitle = this.getJSONObject(i).getString("form_link_title")
                        formLinkList.add(GovLink(
                            uri = Objects.requireNonNull<String>(linkUrl),
                            title = Objects.requireNonNull<String>(linkTitle)
                        ))
                    }
                }

                // 連絡先
                val contactName = json.getString("contact_name")
                val contactTelNo = json.getString("contact_tel_no")
                val contactExtensionNo = json.getString("contact_extension_no")
                val contactEmailAddress = json.getString("contact_email_address")
                // The JSON key is contact_form_url while the property is contactFromUrl, so a
                // search by either spelling alone will miss the other.
                val contactFromUrl = json.getString("contact_form_url")
                val contactNotes = json.getString("contact_notes")
                val contactPostalNumber: String = json.getString("contact_postal_number")
                val contactAddress = json.getString("contact_address")

                // 対象地域
                val targetArea = json.getString("target_area")
                val targetGroupArea = json.getString("target_group_area")
                // target_type arrives as a string, and anything that does not parse as an Int
                // falls back to 1. For example "2" gives 2, while "" or "x" gives 1.
                val targetType = json.getString("target_type").toIntOrNull() ?: 1

                // 注意事項
                val notes = json.getString("notes")

                // 所管
                val jurisdictionOrganization = json.getString("jurisdiction_organization")
                val jurisdictionDepartment = json.getString("jurisdiction_department")
                // The local is named hpUpdatedData, but it is passed to the hpUpdatedDate property
                // in the constructor call below.
                val hpUpdatedData = json.getString("hp_updated_date")

                // オープンデータ
                val openDataUpdateInfoUpdatedDate = json.getString("open_data_update_info_updated_date")
                val openDataUpdateInfoUpdatedBy = json.getString("open_data_update_info_updated_by")
                val openDataUpdateInfoUpdatedContents = json.getString("open_data_update_info_updated_contents")

                // その他
                val procedureType = json.getString("procedure_type").toIntOrNull() ?: 1
                val governingLawName = json.getString("governing_law_name")
                val governingLawClause = json.getString("governing_law_clause")
                val tagCategoryList = ArrayList<String>()
                // The three tag arrays share one pattern: each element is an object whose used key
                // is the list name without the _list suffix. For example, tag_category_list
                // elements supply tag_category.
                json.getJSONArray("tag_category_list").apply {
                    for (i in 0 until this.length()) {
                        this.getJSONObject(i).getString("tag_category").let { tagCategoryList.add(it) }
                    }
                }
                val tagTargetList = ArrayList<String>()
                json.getJSONArray("tag_target_list").apply {
                    for (i in 0 until this.length()) {
                        this.getJSONObject(i).getString("tag_target").let { tagTargetList.add(it) }
                    }
                }
                val tagContentsList = ArrayList<String>()
                json.getJSONArray("tag_contents_list").apply {
                    for (i in 0 until this.length()) {
                        this.getJSONObject(i).getString("tag_contents").let { tagContentsList.add(it) }
                    }
                }
                // Read with getBoolean like is_e_applicable, so this key must be present and
                // readable as a boolean.
                val isUsageConsideration = json.getBoolean("is_usage_consideration")
                val openStartDatetime = json.getString("open_start_datetime")
                val openEndDatetime = json.getString("open_end_datetime")
                val procedureVersion = json.getString("procedure_version")
                val updateDateTime = json.getString("update_date_time")

                // Each string goes through Objects.requireNonNull, which throws
                // NullPointerException for a null reference. That exception is not a
                // JSONException, so it would propagate out of fromJson instead of producing null.
                // The ArrayList locals are passed as they are for the List properties.
                return GovProcedureDetail(
                    psid = Objects.requireNonNull<String>(psid),
                    serviceCode = Objects.requireNonNull<String>(serviceCode),
                    officialName = Objects.requireNonNull<String>(officialName),
                    aliasName = Objects.requireNonNull<String>(aliasName),
                    summary = Objects.requireNonNull<String>(summary),
                    body = Objects.requireNonNull<String>(body),
                    target = Objects.requireNonNull<String>(target),
                    targetAgeFrom = Objects.requireNonNull<String>(targetAgeFrom),
                    targetAgeInMonthsFrom = Objects.requireNonNull<String>(targetAgeInMonthsFrom),
                    targetAgeClassFrom = Objects.requireNonNull<String>(targetAgeClassFrom),
                    targetAgeTo = Objects.requireNonNull<String>(targetAgeTo),
                    targetAgeInMonthsTo = Objects.requireNonNull<String>(targetAgeInMonthsTo),
                    targetAgeClassTo = Objects.requireNonNull<String>(targetAgeClassTo),
                    targetAgeCondition = Objects.requireNonNull<String>(targetAgeCondition),
                    allowanceDetailBody = Objects.requireNonNull<String>(allowanceDetailBody),
                    allowanceDetailFinancialSupport = Objects.requireNonNull<String>(allowanceDetailFinancialSupport),
                    allowanceDetailMaterialSupport = Objects.requireNonNull<String>(allowanceDetailMaterialSupport),
                    usageFee = Objects.requireNonNull<String>(usageFee),
                    conditionForUsageFee = Objects.requireNonNull<String>(conditionForUsageFee),
                    supportPeriodDateFrom = Objects.requireNonNull<String>(supportPeriodDateFrom),
                    supportPeriodTimeFrom = Objects.requireNonNull<String>(supportPeriodTimeFrom),
                    supportPeriodDateTo = Objects.requireNonNull<String>(supportPeriodDateTo),
                    supportPeriodTimeTo = Objects.requireNonNull<String>(supportPeriodTimeTo),
                    supportPeriodCase = Objects.requireNonNull<String>(supportPeriodCase),
                    locationName = Objects.requireNonNull<String>(locationName),
                    locationAddress = Objects.requireNonNull<String>(locationAddress),
                    capacity = Objects.requireNonNull<String>(capacity),
                    usageTimeFrom = Objects.requireNonNull<String>(usageTimeFrom),
                    usageTimeTo = Objects.requireNonNull<String>(usageTimeTo),
                    usageTimeCase = Objects.requireNonNull<String>(usageTimeCase),
                    particularDate = Objects.requireNonNull<String>(particularDate),
                    holiday = Objects.requireNonNull<String>(holiday),
                    usageMethod = Objects.requireNonNull<String>(usageMethod),
                    eligiblePerson = Objects.requireNonNull<String>(eligiblePerson),
                    procedureMethod = Objects.requireNonNull<String>(procedureMethod),
                    procedurePeriodDateFrom = Objects.requireNonNull<String>(procedurePeriodDateFrom),
                    procedurePeriodTimeFrom = Objects.requireNonNull<String>(procedurePeriodTimeFrom),
                    procedurePeriodDateTo = Objects.requireNonNull<String>(procedurePeriodDateTo),
                    procedurePeriodTimeTo = Objects.requireNonNull<String>(procedurePeriodTimeTo),
                    procedurePeriodCase = Objects.requireNonNull<String>(procedurePeriodCase),
                    isEApplicable = isEApplicable,
                    requirements = Objects.requireNonNull<String>(requirements),
                    documentsFormList = documentsFormList,
                    documentsSample = Objects.requireNonNull<String>(documentsSample),
                    counter = Objects.requireNonNull<String>(counter),
                    relatedLinkList = relatedLinkList,
                    muniServLinkList = muniServLinkList,
                    formLinkList = formLinkList,
                    contactName = Objects.requireNonNull<String>(contactName),
                    contactTelNo = Objects.requireNonNull<String>(contactTelNo),
                    contactExtensionNo = Objects.requireNonNull<String>(contactExtensionNo),
                    contactEmailAddress = Objects.requireNonNull<String>(contactEmailAddress),
                    contactFromUrl = Objects.requireNonNull<String>(contactFromUrl),
                    contactNotes = Objects.requireNonNull<String>(contactNotes),
                    contactPostalNumber = Objects.requireNonNull<String>(contactPostalNumber),
                    contactAddress = Objects.requireNonNull<String>(contactAddress),
                    targetArea = Objects.requireNonNull<String>(targetArea),
                    targetGroupArea = Objects.requireNonNull<String>(targetGroupArea),
                    targetType = targetType,
                    notes = Objects.requireNonNull<String>(notes),
                    jurisdictionOrganization = Objects.requireNonNull<String>(jurisdictionOrganization),
                    jurisdictionDepartment = Objects.requireNonNull<String>(jurisdictionDepartment),
                    hpUpdatedDate = Objects.requireNonNull<String>(hpUpdatedData),
                    openDataUpdateInfoUpdatedDate = Objects.requireNonNull<String>(openDataUpdateInfoUpdatedDate),
                    openDataUpdateInfoUpdatedBy = Objects.requireNonNull<String>(openDataUpdateInfoUpdatedBy),
                    openDataUpdateInfoUpdatedContents = Objects.requireNonNull<String>(openDataUpdateInfoUpdatedContents),
                    procedureType = procedureType,
                    governingLawName = Objects.requireNonNull<String>(governingLawName),
                    governingLawClause = Objects.requireNonNull<String>(governingLawClause),
                    tagCategoryList = tagCategoryList,
                    tagTargetList = tagTargetList,
                    tagContentsList = tagContentsList,
                    isUsageConsideration = isUsageConsideration,
                    openStartDatetime = Objects.requireNonNull<String>(openStartDatetime),
                    openEndDatetime = Objects.requireNonNull<String>(openEndDatetime),
                    procedureVersion = Objects.requireNonNull<String>(procedureVersion),
                    updateDateTime = Objects.requireNonNull<String>(updateDateTime)
                )

            } catch (e: JSONException) {
                // Only JSONException is caught here. The stack trace is printed and control falls
                // through to the null return below.
                e.printStackTrace()
            }
            // Reached only after the catch, since the successful path returns from inside the try.
            return null
        }
    }

    // True when at least one document entry is a non-empty string. An empty list, or a list such
    // as ["", ""], gives false, which is stricter than hasLink's plain test of whether a list is
    // empty.
    private fun hasDocuments(): Boolean {
        for (documents in documentsFormList) {
            if (documents.isNotEmpty()) return true
        }
        return false
    }

    // Joins the non-empty parts of a date and a time with one space. For example ("D", "T") gives
    // "D T" and ("", "T") gives "T". Two empty strings give an empty string, which keeps the rule
    // that empty means absent.
    private fun makeDateTime(date: String, time: String): String {
        val targetList = ArrayList<String>()
        if (date.isNotEmpty()) targetList.add(date)
        if (time.isNotEmpty()) targetList.add(time)
        if (targetList.isEmpty()) return ""
        else return targetList.joinToString(separator = " ")
    }

    // 7桁の郵便番号は「〒123-4567」の形に整形する
    fun contactFullAddress(): String
        = if (contactAddress.isEmpty()) ""
        else if (contactPostalNumber.isEmpty()) contactAddress
        else if (contactPostalNumber.contains("〒")) "$contactPostalNumber\n$contactAddress"
        else if (contactPostalNumber.length != 7) "〒$contactPostalNumber\n$contactAddress"
        else "〒${contactPostalNumber.substring(0, 3)}-${contactPostalNumber.substring(3, 7)}\n$contactAddress"

    // Appends the extension on a second line only when a main number exists, so an extension alone
    // yields an empty string. With contactTelNo "T" and contactExtensionNo "12" the result is
    // "T\n(内線:12)".
    fun contactFullTelNo(): String
        = if (contactTelNo.isEmpty()) ""
        else if (contactExtensionNo.isEmpty()) contactTelNo
        else "$contactTelNo\n(内線:$contactExtensionNo)"

    // True if any of the three allowance texts is non-empty.
    fun hasAllowance(): Boolean
            = (allowanceDetailBody.isNotEmpty() ||
                    allowanceDetailMaterialSupport.isNotEmpty() ||
                    allowanceDetailFinancialSupport.isNotEmpty())

    // True if any one of the seven listed contact strings is non-empty. An extension number alone
    // is enough here, even though contactFullTelNo would render it as an empty string.
    fun hasContact(): Boolean
            = (contactName.isNotEmpty() ||
                    contactTelNo.isNotEmpty() ||
                    contactExtensionNo.isNotEmpty() ||
                    contactEmailAddress.isNotEmpty() ||
                    contactPostalNumber.isNotEmpty() ||
                    contactAddress.isNotEmpty() ||
                    contactNotes.isNotEmpty())

    // True if either part of the governing law is present. It pairs with governingLaw(), which
    // returns an empty string exactly when this is false.
    fun hasGoverningLaw(): Boolean
            = (governingLawName.isNotEmpty() || governingLawClause.isNotEmpty())

    // True when any of the three link lists has at least one entry, whether or not the GovLink
    // URIs or titles inside are empty.
    fun hasLink(): Boolean
            = (muniServLinkList.isNotEmpty() || formLinkList.isNotEmpty() || relatedLinkList.isNotEmpty())

    // True if either the place name or its address is non-empty.
    fun hasLocation(): Boolean
            = (locationName.isNotEmpty() || locationAddress.isNotEmpty())

    // True if any application-related value is present. isEApplicable set to true counts on its
    // own, while documents count only through hasDocuments, so a list of blank entries does not.
    // Because isProcedure delegates here, this result also decides which fields hasUsage
    // considers.
    fun hasProcedure(): Boolean
            = (procedureMethod.isNotEmpty() ||
                    eligiblePerson.isNotEmpty() ||
                    procedurePeriodDateFrom.isNotEmpty() ||
                    procedurePeriodTimeFrom.isNotEmpty() ||
                    procedurePeriodDateTo.isNotEmpty() ||
                    procedurePeriodTimeTo.isNotEmpty() ||
                    procedurePeriodCase.isNotEmpty() ||
                    hasDocuments() ||
                    documentsSample.isNotEmpty() ||
                    counter.isNotEmpty() ||
                    isEApplicable)

    // True if any of the five support period values is non-empty; the case text alone is enough.
    fun hasSupportPeriod(): Boolean
            = (supportPeriodDateFrom.isNotEmpty() ||
                supportPeriodTimeFrom.isNotEmpty() ||
                supportPeriodDateTo.isNotEmpty() ||
                supportPeriodTimeTo.isNotEmpty() ||
                supportPeriodCase.isNotEmpty())

    // Only the base ages and the condition are checked, so a month or class value without its age
    // does not count. This matches targetAge, which uses months and classes only when the matching
    // age is present.
    fun hasTarget(): Boolean
            = (target.isNotEmpty() ||
                targetAgeFrom.isNotEmpty() ||
                targetAgeTo.isNotEmpty() ||
                targetAgeCondition.isNotEmpty())

    // Judged in two stages. The usage method, fee and time fields count in every case, while
    // particularDate, holiday and requirements count only for records that are not procedures.
    fun hasUsage(): Boolean {
        if (usageMethod.isNotEmpty() ||
            usageFee.isNotEmpty() ||
            conditionForUsageFee.isNotEmpty() ||
            usageTimeFrom.isNotEmpty() ||
            usageTimeTo.isNotEmpty() ||
            usageTimeCase.isNotEmpty()) return true

        // When hasProcedure reports the record as a procedure, these three fields are left out.
        // For example, a record with only requirements set returns true, but the same record with
        // isEApplicable true returns false.
        if (!isProcedure()) {
            if (particularDate.isNotEmpty() ||
                holiday.isNotEmpty() ||
                requirements.isNotEmpty()) return true
        }

        return false
    }

    // Puts name and clause on separate lines when both exist, and otherwise returns whichever one
    // is present. When both are empty, the result is an empty string.
    fun governingLaw(): String
        = if (governingLawName.isEmpty()) governingLawClause
        else if (governingLawClause.isEmpty()) governingLawName
        else "$governingLawName\n$governingLawClause"

    // Gives the same value as hasProcedure; hasUsage calls it under this name.
    fun isProcedure(): Boolean = hasProcedure()

    // Joins the application start date and time through makeDateTime; the result is empty when
    // neither is set.
    fun procedurePeriodDateTimeFrom(): String
        = makeDateTime(procedurePeriodDateFrom, procedurePeriodTimeFrom)

    fun procedurePeriodDateTimeTo(): String
        = makeDateTime(procedurePeriodDateTo, procedurePeriodTimeTo)

    // The support period start and end are built from the support period date and time pairs in
    // the same way as the application period above.
    fun supportPeriodDateTimeFrom(): String
        = makeDateTime(supportPeriodDateFrom, supportPeriodTimeFrom)

    fun supportPeriodDateTimeTo(): String
        = makeDateTime(supportPeriodDateTo, supportPeriodTimeTo)

    // Builds a readable age range. Each bound becomes the age, optional months and a comparison
    // word; the bounds are joined with 、 and the free-text condition, if any, follows on a new
    // line. For example from "3", months "6", class "1" and to "6", months "", class "" give
    // "3歳6か月以上、6歳以下", and with condition "C" the result gains "\nC".
    fun targetAge(): String {
        // Returns early when there is nothing to show. This matches hasTarget, except that
        // hasTarget also counts the target text.
        if (targetAgeFrom.isEmpty() && targetAgeTo.isEmpty() && targetAgeCondition.isEmpty()) return ""
        val targetAgeList = ArrayList<String>()
        if (targetAgeFrom.isNotEmpty()) {
            // A non-numeric age still produces text: "abc" parses to null and becomes 0, giving
            // "0歳以上" under the default class.
            val ageFrom = targetAgeFrom.toIntOrNull() ?: 0
            val monthFrom = targetAgeInMonthsFrom.toIntOrNull() ?: 0
            // Class 1, or a class that does not parse (including empty), means 以上; any other
            // integer means 超過.
            val classFrom = targetAgeClassFrom.toIntOrNull() ?: 1
            val classFromString = if (classFrom == 1) "以上" else "超過"
            // Months are shown only when they parse to a positive number, so "0", "" or "-1" leave
            // just the years.
            if (monthFrom > 0) targetAgeList.add("${ageFrom}歳${monthFrom}か月$classFromString")
            else targetAgeList.add("${ageFrom}歳$classFromString")
        }
        if (targetAgeTo.isNotEmpty()) {
            val ageTo = targetAgeTo.toIntOrNull() ?: 0
            val monthTo = targetAgeInMonthsTo.toIntOrNull() ?: 0
            // The upper bound defaults to class 3, which means 以下; any other integer, such as 1,
            // gives 未満.
            val classTo = targetAgeClassTo.toIntOrNull() ?: 3
            val classToString = if (classTo == 3) "以下" else "未満"
            if (monthTo > 0) targetAgeList.add("${ageTo}歳${monthTo}か月$classToString")
            else targetAgeList.add("${ageTo}歳$classToString")
        }
        // The list is empty only when both ages are empty. The early return above then ensures
        // targetAgeCondition is non-empty here, so it is returned alone.
        if (targetAgeList.isEmpty()) return targetAgeCondition
        val result = targetAgeList.joinToString(separator = "、")
        if (targetAgeCondition.isEmpty()) return result
        return "$result\n$targetAgeCondition"
    }
}
