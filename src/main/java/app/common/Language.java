package app.common;

import java.util.Locale;

import jp.co.mivavio.piyolog.R;

/**
 * The app language the user picked in the settings. DEFAULT follows the device. The index is the
 * value stored under "language" in "PiyoLogData" and the row of the value in the language list,
 * so it must equal the position in values(). The code is the resources' "lang" string of that
 * language, the one the notices in the Remote Config "info" JSON are tagged with.
 */
public enum Language {
    DEFAULT(0, null, R.string.language_default),
    JAPANESE(1, "ja", R.string.language_japanese),
    ENGLISH(2, "en", R.string.language_english),
    KOREAN(3, "ko", R.string.language_korean),
    CHINESE_TRADITIONAL(4, "zh-Hant", R.string.language_chinese_traditional),
    CHINESE_SIMPLIFIED(5, "zh-Hans", R.string.language_chinese_simplified),
    GERMAN(6, "de", R.string.language_german);

    private final int index;
    private final String code;
    private final int nameResId;

    Language(int index, String code, int nameResId) {
        this.index = index;
        this.code = code;
        this.nameResId = nameResId;
    }

    public int getIndex() {
        return index;
    }

    public String getCode() {
        return code;
    }

    public int getNameResId() {
        return nameResId;
    }

    /**
     * DEFAULT gives the process's default locale at the time of the call.
     */
    public Locale getLocale() {
        if (code == null) {
            return Locale.getDefault();
        }
        return Locale.forLanguageTag(code);
    }

    /**
     * An unknown index gives DEFAULT.
     */
    public static Language fromIndex(int index) {
        for (Language language : values()) {
            if (language.index == index) {
                return language;
            }
        }
        return DEFAULT;
    }

    /**
     * The stored setting: the same number as the index.
     */
    public static Language fromCode(int code) {
        return fromIndex(code);
    }

    /**
     * A "lang" code; any code not listed gives ENGLISH, as Localizer.getLanguage does.
     */
    public static Language fromCode(String code) {
        for (Language language : values()) {
            if (language.code != null && language.code.equals(code)) {
                return language;
            }
        }
        return ENGLISH;
    }
}
