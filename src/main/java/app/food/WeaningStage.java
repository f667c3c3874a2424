/*
 * Names the baby-food stages by infant age, with NONE for a stage not yet set. Each stage has a
 * long description that includes its month range and a short label for compact display.
 */
package app.food;



/**
 * 離乳食の時期
 */
public enum WeaningStage {
    NONE,      //未設定
    YET,       //～4ヶ月
    EARLY,     //5,6ヶ月
    MID,       //7,8ヶ月
    LATE,      //9,10,11ヶ月
    COMPLETION,//12ヶ月
    ;

    public String getDescription() {
        return switch (this) {
            case NONE -> "時期未設定";
            case YET -> "離乳食期前（\u301c4か月ごろ）";
            case EARLY -> "初期（5,6か月ごろ）";
            case MID -> "中期（7,8か月ごろ）";
            case LATE -> "後期（9\u301c11か月ごろ）";
            case COMPLETION -> "完了期（12か月ごろ）";
            default -> throw new kotlin.NoWhenBranchMatchedException();
        };
    }

    /**
     * Gives the description's stage name without the bracketed month range; NONE has no range and
     * just drops its first word.
     */
    public String getShortLabel() {
        return switch (this) {
            case NONE -> "未設定";
            case YET -> "離乳食期前";
            case EARLY -> "初期";
            case MID -> "中期";
            case LATE -> "後期";
            case COMPLETION -> "完了期";
            default -> throw new kotlin.NoWhenBranchMatchedException();
        };
    }
}
