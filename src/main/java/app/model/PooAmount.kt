/*
 * Lists stool amounts, each with an integer code and a localized label read through
 * AppController's wrapped context; fromCode maps a code back to a constant and falls back to
 * Default.
 */
package app.model

import jp.co.mivavio.piyolog.AppController
import jp.co.mivavio.piyolog.R

enum class PooAmount(val code: Int) {
    /**
     * Default shows the normal label in parentheses, so a normal label N appears as "(N)" and
     * stays distinct from an explicit Normal.
     */
    Default(0) {
        override val displayName: String
            get() = "(" + AppController.getInstance().wrappedContext.getString(R.string.poo_amount_normal) + ")"
    },
    /**
     * Declaration order differs from the codes, so Normal has ordinal 1 but code 3; compare and
     * store by code, not ordinal.
     */
    Normal(3) {
        override val displayName: String
            get() = AppController.getInstance().wrappedContext.getString(R.string.poo_amount_normal)
    },
    Small(1) {
        override val displayName: String
            get() = AppController.getInstance().wrappedContext.getString(R.string.poo_amount_small)
    },
    Large(2) {
        override val displayName: String
            get() = AppController.getInstance().wrappedContext.getString(R.string.poo_amount_large)
    },
    // 極少量の選択肢
    Minimum(4) {
        override val displayName: String
            get() = AppController.getInstance().wrappedContext.getString(R.string.poo_amount_minimum)
    };

    /**
     * This is a getter, not a stored value: the string is fetched on every read, so
     * AppController.getInstance() must be usable at that moment.
     */
    abstract val displayName: String

    companion object {
        // 該当コードがなければ Default を返す
        @JvmStatic
        fun fromCode(code: Int): PooAmount {
            for (type in PooAmount.values()) {
                if (type.code == code) {
                    return type
                }
            }
            return Default
        }
    }
}
