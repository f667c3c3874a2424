/*
 * Maps the integer status codes stored on food records to enum constants, and each constant to a
 * drawable for its status label. fromCode falls back to YET for an unknown code, and getIconRes
 * gives YET and DONE the same none image.
 */
package app.model;

import jp.co.mivavio.piyolog.R;

public enum FoodStatus {
    YET(0),     // 未経験
    DONE(1),    // 済
    LIKE(2),    // 好物
    NORMAL(3),  // 普通
    DISLIKE(4), // 苦手
    ALLERGY(5); // アレルギー

    private final int code;

    FoodStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static FoodStatus fromCode(int code) {
        for (FoodStatus f : values()) {
            if (f.code == code) return f;
        }
        return YET;
    }

    public int getIconRes() {
        switch (this) {
            case LIKE: return R.drawable.status_txt_food_like;
            case NORMAL: return R.drawable.status_txt_food_normal;
            case DISLIKE: return R.drawable.status_txt_food_unlike;
            case ALLERGY: return R.drawable.status_txt_food_allergy;
            default: return R.drawable.status_txt_food_none;
        }
    }
}
