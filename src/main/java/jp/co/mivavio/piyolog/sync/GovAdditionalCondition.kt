/*
 * Lists extra conditions a record can carry; each constant stores a string value equal to its own
 * name and overrides the abstract title to return a display label.
 */
package jp.co.mivavio.piyolog.sync

import androidx.annotation.Keep

@Keep
enum class GovAdditionalCondition(val value: String) {
    SINGLE("SINGLE") {
        override val title: String
            get() = "ひとり親・寡婦向け"
    },
    PREMATURE("PREMATURE") {
        override val title: String
            get() = "未熟児向け"
    },
    TWIN("TWIN") {
        override val title: String
            get() = "多子向け"
    },
    DISABLED("DISABLED") {
        override val title: String
            get() = "障がい児向け"
    },
    MEDICAL_CARE("MEDICAL_CARE") {
        override val title: String
            get() = "医療的ケア児向け"
    },
    ORPHAN("ORPHAN") {
        override val title: String
            get() = "遺児向け"
    },
    BEFORE_PREGNANCY("BEFORE_PREGNANCY") {
        override val title: String
            get() = "妊娠前向け"
    }
    ;

    /**
     * Every constant must override this, so a new constant without a title body will not compile.
     */
    abstract val title: String
}
