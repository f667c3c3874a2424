package app.model;

import android.content.Context;

import jp.co.mivavio.piyolog.R;

/**
 * Sex of a baby, stored on Baby as its int code. 0 (the Baby default) is UNDEFINED.
 */
public enum Sex {
    UNDEFINED(0),
    MAN(1),
    WOMAN(2);

    private final int code;

    Sex(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public String getLabel(Context context) {
        switch (this) {
            case MAN:
                return context.getString(R.string.sex_man);
            case WOMAN:
                return context.getString(R.string.sex_woman);
            default:
                return context.getString(R.string.sex_undefined);
        }
    }

    /**
     * Unknown codes are read as UNDEFINED.
     */
    public static Sex fromCode(int code) {
        for (Sex sex : values()) {
            if (sex.code == code) {
                return sex;
            }
        }
        return UNDEFINED;
    }
}
