/*
 * Lists vaccine types, each with a stored integer code, routine and subsidized flags, and a short
 * and a full display name. Each constant supplies its own values by overriding the abstract
 * members. fromCode turns a stored code back into a constant, with UNKNOWN for any code no
 * constant has. The codes run from 0 to 21 in declaration order, but lookup goes by code, not by
 * ordinal.
 */
package app.model

enum class VaccineType(val code: Int) {
    /**
     * Fallback for unrecognised codes: it is neither routine nor subsidized.
     */
    UNKNOWN(0) {
        override val isRoutine = false
        override val isSubsidized = false
        override fun getShortName(): String = "未定義"
        override fun getFullName(): String = "未定義"
    },
    HEPATITIS_B(1) {
        override val isRoutine = true
        override val isSubsidized = true
        override fun getShortName(): String = "B型肝炎"
        override fun getFullName(): String = "B型肝炎"
    },
    /**
     * The two rotavirus entries and UNKNOWN are the only constants with isRoutine false; the two
     * rotavirus entries are still subsidized.
     */
    ROTA_VIRUS_1(2) {
        override val isRoutine = false
        override val isSubsidized = true
        override fun getShortName(): String = "ロタ１価"
        override fun getFullName(): String = "ロタウィルス１価"
    },
    ROTA_VIRUS_5(3) {
        override val isRoutine = false
        override val isSubsidized = true
        override fun getShortName(): String = "ロタ５価"
        override fun getFullName(): String = "ロタウィルス５価"
    },
    HIB(4) {
        override val isRoutine = true
        override val isSubsidized = true
        override fun getShortName(): String = "ヒブ"
        override fun getFullName(): String = "ヒブ"
    },
    PNEUMOCOCCI(5) {
        override val isRoutine = true
        override val isSubsidized = true
        override fun getShortName(): String = "肺炎球菌"
        override fun getFullName(): String = "小児用肺炎球菌"
    },
    DPT_IPV(6) {
        override val isRoutine = true
        override val isSubsidized = true
        override fun getShortName(): String = "四種混合"
        // The full name adds the component list in parentheses, while the short name keeps only
        // the count form; eleven constants differ in this way, and the other eleven use the same
        // text for both names.
        override fun getFullName(): String = "四種混合(DPT-IPV)"
    },
    DPT(7) {
        override val isRoutine = true
        override val isSubsidized = true
        override fun getShortName(): String = "三種混合"
        override fun getFullName(): String = "三種混合(DPT)"
    },
    IPV(8) {
        override val isRoutine = true
        override val isSubsidized = true
        override fun getShortName(): String = "ポリオ"
        override fun getFullName(): String = "ポリオ"
    },
    DT(9) {
        override val isRoutine = true
        override val isSubsidized = true
        override fun getShortName(): String = "二種混合"
        override fun getFullName(): String = "二種混合(DT)"
    },
    BCG(10) {
        override val isRoutine = true
        override val isSubsidized = true
        override fun getShortName(): String = "BCG"
        override fun getFullName(): String = "BCG"
    },
    MR(11) {
        override val isRoutine = true
        override val isSubsidized = true
        override fun getShortName(): String = "MR"
        override fun getFullName(): String = "MR(麻疹・風疹)"
    },
    CHICKEN_POX(12) {
        override val isRoutine = true
        override val isSubsidized = true
        override fun getShortName(): String = "水痘瘡"
        override fun getFullName(): String = "水痘瘡"
    },
    /**
     * The two flags are independent: MUMPS, INFLUENZA, HEPATITIS_A, MENINGITIS, COVID19 and
     * PALIVIZUMAB are routine but not subsidized.
     */
    MUMPS(13) {
        override val isRoutine = true
        override val isSubsidized = false
        override fun getShortName(): String = "おたふく"
        override fun getFullName(): String = "おたふく風邪"
    },
    ENCEPHALITIS(14) {
        override val isRoutine = true
        override val isSubsidized = true
        override fun getShortName(): String = "日本脳炎"
        override fun getFullName(): String = "日本脳炎"
    },
    INFLUENZA(15) {
        override val isRoutine = true
        override val isSubsidized = false
        override fun getShortName(): String = "インフル"
        override fun getFullName(): String = "インフルエンザ"
    },
    HEPATITIS_A(16) {
        override val isRoutine = true
        override val isSubsidized = false
        override fun getShortName(): String = "A型肝炎"
        override fun getFullName(): String = "A型肝炎"
    },
    HPV(17) {
        override val isRoutine = true
        override val isSubsidized = true
        override fun getShortName(): String = "HPV"
        override fun getFullName(): String = "HPV"
    },
    MENINGITIS(18) {
        override val isRoutine = true
        override val isSubsidized = false
        override fun getShortName(): String = "髄膜炎菌"
        override fun getFullName(): String = "髄膜炎菌"
    },
    COVID19(19) {
        override val isRoutine = true
        override val isSubsidized = false
        override fun getShortName(): String = "新コロナ"
        override fun getFullName(): String = "新型コロナ"
    },
    PALIVIZUMAB(20) {
        override val isRoutine = true
        override val isSubsidized = false
        override fun getShortName(): String = "シナジス"
        override fun getFullName(): String = "シナジス"
    },
    /**
     * A new constant needs a code no other constant uses, because fromCode returns the first
     * constant whose code matches.
     */
    DPT_IPV_HIB(21) {
        override val isRoutine = true
        override val isSubsidized = true
        override fun getShortName(): String = "五種混合"
        override fun getFullName(): String = "五種混合(DPT-IPV-Hib)"
    };

    /**
     * Being abstract, these members must be overridden by every constant, so a constant added
     * without all four will not compile.
     */
    abstract val isRoutine: Boolean
    abstract val isSubsidized: Boolean
    abstract fun getShortName(): String
    abstract fun getFullName(): String

    companion object {
        /**
         * Linear scan over values(); for example, 21 gives DPT_IPV_HIB, while 22 or -1 gives
         * UNKNOWN.
         */
        fun fromCode(code: Int): VaccineType {
            for (value in values()) {
                if (value.code == code) return value
            }
            return UNKNOWN
        }
    }
}
