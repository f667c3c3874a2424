/*
 * Holds the current language, the device's clock conventions and four display units, and turns
 * stored values (cm, kg, ml, °C) and dates into display strings. init reads the saved language and
 * probes the device time format to set the Japanese, English, 24-hour and hour-zero flags.
 * applyUnitSystem picks all four units from a unit system, then lets per-unit preference entries
 * override them. Each format method converts from the stored unit when needed and passes the
 * result to its matching ...Value method, which rounds it and appends the symbol, so output
 * depends on these fields being set first. wrapWithLanguage needs no instance and applies the
 * saved language to a Context.
 */
package app.common;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.core.content.res.ResourcesCompat;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import jp.co.mivavio.piyolog.AppController;
import jp.co.mivavio.piyolog.R;

/**
 * 各国ロケールに対応した変換を行う
 * ui/data処理を記述する
 */
public class Localizer {

    /**
     * インスタンス取得
     *
     * @return インスタンス
     */
    public static Localizer getInstance() {
        // Delegates to AppController.getLocalizer(), which must therefore return a
        // Localizer.
        return AppController.getLocalizer();
    }

    /**
     * getName supplies the label that formatLengthValue and getLengthUnitSymbol append;
     * getShortName is the abbreviated form, and for CM both return the same text.
     */
    public enum LengthUnit {
        CM {
            @Override
            public String getName() {
                return "cm";
            }

            @Override
            public String getShortName() {
                return LengthUnit.CM.getName();
            }
        },
        INCH {
            @Override
            public String getName() {
                return "inches";
            }

            @Override
            public String getShortName() {
                return "in.";
            }
        };

        public abstract String getName();

        public abstract String getShortName();
    }

    // 長さ 単位
    public LengthUnit lengthUnit = LengthUnit.CM;

    /**
     * getName is what getWeightUnitSymbol returns and what the KG branch of formatWeightValue
     * appends; the LBS branch there writes its own "lbs." and "oz." text instead.
     */
    public enum WeightUnit {
        KG{
            @Override
            public String getName() {return "kg";
            }
            @Override
            public String getShortName() {return WeightUnit.KG.getName(); }
        },
        LBS{
            @Override
            public String getName() {return "lbs.";
            }
            @Override
            public String getShortName() {return "lbs"; }
        };

        public abstract String getName();

        public abstract String getShortName();
    }

    // 重さ 単位
    public WeightUnit weightUnit = WeightUnit.KG;

    /**
     * getSymbol is package-private; other classes reach it through getCapacityUnitSymbol or
     * formatCapacityValue.
     */
    public enum CapacityUnit {
        ML{
            @Override
            String getSymbol() {
                return "ml";
            }
        },
        OZ{
            @Override
            String getSymbol() {
                return "oz.";
            }
        };

        abstract String getSymbol();
    }

    // 容量 単位
    public CapacityUnit capacityUnit = CapacityUnit.ML;

    /**
     * formatTemperatureValue appends the symbol directly after the number; the FAHRENHEIT symbol
     * uses a full-width Ｆ, so it will not equal a string built with an ASCII F.
     */
    public enum TemperatureUnit {
        CELCIUS{
            @Override
            String getSymbol() {
                return "°C";
            }
        },
        FAHRENHEIT{
            @Override
            String getSymbol() {
                return "°Ｆ";
            }
        };

        abstract String getSymbol();
    }

    // 温度 単位
    public TemperatureUnit temperatureUnit = TemperatureUnit.CELCIUS;

    // アプリの言語設定 選択された言語
    public Language language = Language.DEFAULT;

    /**
     * App Language を Contextにwrap したContextを返却する、なければ変更せず返却する
     * AppLanguage: アプリの言語設定の内、指定言語に変更
     *
     * @param base Context
     * @return 処理後のContext
     */
    public static Context wrapWithLanguage(Context base) {
        // Uses the same preferences file and "language" key that init reads, so both see one saved
        // choice; a missing entry is read as code 0.
        SharedPreferences sp = base.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
        Language language = Language.fromCode(sp.getInt("language", 0));

        // The DEFAULT language returns the Context as given, so resources follow the system
        // locale.
        if (language == Language.DEFAULT) {
            return base;
        } else {
            // Locale.setDefault changes the process-wide default, which also affects String.format
            // and other locale-sensitive calls elsewhere, not just this Context.
            Locale.setDefault(language.getLocale());
            Resources resources = base.getResources();
            // Copying the current configuration keeps every other setting and replaces only the
            // locale.
            Configuration newConfig = new Configuration(resources.getConfiguration());
            newConfig.setLocale(language.getLocale());

            // createConfigurationContext returns a new Context whose resources resolve against the
            // new locale; the base Context itself is not changed.
            Context baseContext = base.createConfigurationContext(newConfig);
            return new ContextWrapper(baseContext);
        }
    }

    // deviceの言語 & format
    public boolean isJapanese = true;
    /**
     * Set by init from the string resources' language code; until init runs, the defaults here
     * apply.
     */
    public boolean isEnglish = false;
    /**
     * Chosen by init from how the device formats 13:00; read by formatClockTime and formatHour.
     */
    public boolean use24HourFormat = true;
    /**
     * When false, init found that the device shows midnight with a 12, so hour 0 is written as 24
     * in 24-hour mode or as 12 in 12-hour mode.
     */
    public boolean hourStartsAtZero = true;

    /**
     * 日付を選択言語の形式でフォーマットする
     * 日本語: yyyy/m/d(x) / その他: 選択言語の形式
     *
     * @param date        日付
     * @param showWeekday 曜日表示する場合はtrue
     * @return フォーマット済み日付文字列
     */
    public String formatDate(Date date, boolean showWeekday) {
        // The calendar uses the default time zone, so the fields read below are the local date
        // parts of the given instant.
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);

        // The Japanese form is built by hand: Calendar.MONTH is zero-based, hence the +1, and %04d
        // pads the year, so a year of 987 prints as "0987".
        if (isJapanese) {
            int y = calendar.get(Calendar.YEAR);
            int m = calendar.get(Calendar.MONTH) + 1;
            int d = calendar.get(Calendar.DAY_OF_MONTH);
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes this
            // array, which starts at Sunday.
            String w = new String[]{"日", "月", "火", "水", "木", "金", "土"}[calendar.get(Calendar.DAY_OF_WEEK) - 1];

            return showWeekday ? String.format("%04d/%d/%d(%s)", y, m, d, w) : String.format("%04d/%d/%d", y, m, d);
        } else {
            Locale locale = language.getLocale();
            // Other languages use the selected language's locale, not the device's, and let the
            // platform order the year, abbreviated month, day and optional weekday for that
            // locale.
            String pattern = showWeekday ? DateFormat.getBestDateTimePattern(locale, "yyyyMMMdEEE") : DateFormat.getBestDateTimePattern(locale, "yyyyMMMd");
            CharSequence text = DateFormat.format(pattern, calendar);

            return text.toString();
        }
    }

    /**
     * 体温設定値に応じて、温度を変換してフォーマットする
     *
     * @param temperature 体温(°C)
     * @return 体温(°C or Ｆ) + 単位文字列
     */
    public String formatTemperature(double temperature) {
        Double value = temperature;
        switch (temperatureUnit) {
            // The input is already Celsius, so no conversion.
            case CELCIUS:
                break;
            case FAHRENHEIT: {
                // Example: 36.5 °C becomes 36.5 * 9 / 5 + 32 = 97.7, shown as "97.7°Ｆ".
                value = celsiusToFahrenheit(temperature);
                break;
            }
        }

        return formatTemperatureValue(value);
    }

    /**
     * 体温 + 単位名の文字列を取得する
     *
     * @param temperatureValue 体温
     * @return 設定された単位表記の体温
     */
    public String formatTemperatureValue(double temperatureValue) {
        // Rounds to one decimal before formatting, e.g. 36.54 -> 365.4 -> 365 -> 36.5 -> "36.5°C";
        // String.format uses the default locale, so the decimal separator may be a comma, and no
        // space separates number and symbol.
        return String.format("%.1f", roundToDecimals(temperatureValue, 1)) + getTemperatureUnitSymbol();
    }

    /**
     * 体温設定値に応じた単位名の取得
     *
     * @return °C or °Ｆ
     */
    public String getTemperatureUnitSymbol() {
        return temperatureUnit.getSymbol();
    }

    /**
     * 時間のフォーマット
     * 現在のlocaleに応じたフォーマット
     *
     * @param hour   時間
     * @param minute 分
     * @return e.g. 1:10 PM
     */
    public String formatTimeLocale(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // Only hour and minute are replaced; the other calendar fields keep the current date.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);

        Context context = AppController.getInstance().getApplicationContext();
        // DateFormat.getTimeFormat follows the device's 12/24-hour setting and locale, so this
        // ignores use24HourFormat and hourStartsAtZero.
        String formatted = DateFormat.getTimeFormat(context).format(calendar.getTime());

        return formatted;
    }

    /**
     * 時間を設定に応じてフォーマットする
     * 12 or 24hour
     * 0 or 1 start with
     *
     * @param hour   時間
     * @param minute 分
     * @return e.g. 13:24 or 1:15
     */
    public String formatClockTime(int hour, int minute) {

        String text;
        if (use24HourFormat) {
            // Example: hour 0, minute 5 gives "24:05" when the device counts hours from 1 and
            // "0:05" otherwise; every other hour passes through unchanged.
            if (hourStartsAtZero == false && hour == 0) {
                hour = 24;
            }

            // Only the minute is zero-padded, so 9:05 prints as "9:05", not "09:05".
            text = String.format("%d:%02d", hour, minute);
        } else {
            // 12hour format
            int h = hour % 12;
            // After % 12, 13 becomes 1 and both 0 and 12 become 0, which is shown as 12 when the
            // device counts from 1; no AM/PM marker is added, so 13:24 gives "1:24".
            if (hourStartsAtZero == false && h == 0) {
                h = 12;
            }

            text = String.format("%d:%02d", h, minute);
        }

        return text;
    }

    /**
     * 時間をフォーマットする
     *
     * @param hour   時間
     * @param minute 分
     * @return 時刻表記 13:24 or 1:15 PM
     */
    public String formatTime(int hour, int minute) {
        // Delegates to the locale formatter, so unlike formatClockTime the result can carry an
        // AM/PM marker.
        return formatTimeLocale(hour, minute);
    }

    /**
     * 体重設定値に応じて、重量を変換してフォーマットする
     *
     * @param weight 体重値 kg
     * @return 設定単位で指定された体重の表記
     */
    public String formatWeight(double weight) {
        Double value = 0.0;
        switch (weightUnit) {
            case KG:
                // The input is already in kg.
                value = weight;
                break;
            case LBS:
                // Example: 3.5 kg -> 3.5 * 2.20462 = 7.71617 lbs, which formatWeightValue renders
                // as "7lbs.11oz.".
                value = kgToLbs(weight);
                break;
        }

        return formatWeightValue(value);
    }

    /**
     * inGrams が true の場合は g で、それ以外は設定単位で出力するフォーマット
     *
     * @param weight  体重値 kg
     * @param inGrams g で出力する場合true
     * @return 単位付きの体重or重量 e.g. 5g
     */
    public String formatWeightOrGrams(double weight, boolean inGrams) {
        if (inGrams) {
            // Grams are rounded to a whole number whatever weightUnit is, e.g. 0.0034 kg -> 3.4 g
            // -> "3g".
            double gram = weight * 1000;
            return String.format("%d", (int) Math.round(gram)) + "g";
        } else {
            // Otherwise the value is taken as kg and converted to the configured unit.
            return formatWeight(weight);
        }
    }

    /**
     * 体重 or 重量 + 単位名の文字列を取得する
     *
     * @param weightValue 体重値・重量値
     * @return 単位付きの体重or重量
     */
    public String formatWeightValue(double weightValue) {
        switch (weightUnit) {
            case KG:
                // Two decimals, then the unit name, e.g. 3.456 -> "3.46kg".
                return String.format("%.2f", weightValue) + getWeightUnitSymbol();

            case LBS:
                // Whole pounds; adding 0.001 before flooring makes a value just under a whole
                // number, such as 6.9999999, count as 7 rather than 6, whose tiny negative
                // remainder then rounds to 0 oz.
                double l = Math.floor(weightValue + 0.001);
                // Remaining fraction in whole ounces: 7.71617 leaves 0.71617 * 16 = 11.46, rounded
                // to 11, giving "7lbs.11oz.".
                double o = Math.round((weightValue - l) * 16);
                // Rounding can reach a full pound, e.g. 7.98 -> 0.98 * 16 = 15.68 -> 16, which
                // carries over to "8lbs.".
                if (o == 16) {
                    l += 1;
                    o = 0;
                }
                if ( o == 0) {
                    // With zero ounces the ounce part is left off.
                    return String.format("%.0flbs.", l);
                } else {
                    return String.format("%.0flbs.%.0foz.", l, o);
                }
        }

        return "";
    }

    /**
     * inGrams が true の場合は g で、それ以外は変換せずに設定単位で出力するフォーマット
     *
     * @param weightValue 体重値
     * @param inGrams     g で出力する場合true
     * @return 単位付きの体重or重量 e.g. 5g
     */
    public String formatWeightValueOrGrams(double weightValue, boolean inGrams) {
        if (inGrams) {
            // The value is taken as kilograms here and turned into whole grams.
            double gram = weightValue * 1000;
            return String.format("%d", (int) Math.round(gram)) + "g";
        } else {
            // Otherwise the value is assumed to be in the configured unit already and is only
            // formatted.
            return formatWeightValue(weightValue);
        }
    }

    /**
     * 体重設定値に応じた単位名の取得
     *
     * @return kg or lbs.
     */
    public String getWeightUnitSymbol() {
        return weightUnit.getName();
    }

    /**
     * 容量を設定値に応じてフォーマットする
     *
     * @param capacity 容量ml
     * @return 単位付きの容量
     */
    public String formatCapacity(int capacity){
        Double value = Double.valueOf(capacity);
        switch (capacityUnit){
            case ML:
                // ml values pass through unchanged.
                break;
            case OZ:
                // mlToOz already rounds to one decimal, e.g. 120 ml -> 4.05768 -> 4.1, shown as
                // "4.1oz.".
                value = mlToOz(capacity);
                break;
        }

        return formatCapacityValue(value);
    }

    /**
     * 容量 + 単位名の文字列を取得する
     *
     * @param capacityValue 容量値
     * @return 単位付きの液量
     */
    public String formatCapacityValue(double capacityValue) {
        // Rounding first also decides the format: 4.98 oz rounds to 5.0, has no fraction and
        // prints as "5oz." rather than "5.0oz.".
        double roundedValue = roundToDecimals(capacityValue,1);

        // OZのみ小数点以下1位で出力する
        String format = "%.0f";
        // ML keeps the whole-number format, so 120.4 ml prints as "120ml".
        switch (capacityUnit) {
            case OZ: {
                // 小数部がある場合は1位まで表示する
                if( roundedValue != Math.floor(roundedValue) ) {
                    format = "%.1f";
                }
                break;
            }
        }

        return String.format(format, roundedValue) + getCapacityUnitSymbol();
    }

    /**
     * 容量設定値に応じた単位名の取得
     *
     * @return ml or oz.
     */
    public String getCapacityUnitSymbol() {
        return capacityUnit.getSymbol();
    }

    /**
     * 身長設定値に応じて、cmを変換してフォーマットする
     *
     * @param centimeters 身長 centimeter
     * @return 身長表記 + 単位名
     */
    public String formatLength(double centimeters) {
        Double value = 0.0;
        switch (lengthUnit) {
            case CM:
                value = centimeters;
                break;
            case INCH:
                // Example: 50 cm -> 50 * 0.393701 = 19.68505, which formatLengthValue shows as
                // 19.7.
                double inches = cmToInches(centimeters);
                value = inches;
                break;
        }

        return formatLengthValue(value);
    }

    /**
     *
     * cm -> inchに変換する
     *
     * @param cm cm値
     * @return inch 変換値
     */
    public double cmToInches(double cm) {
        // Multiplies by the cmToInches constant; inchesToCm divides by the same factor, so the two
        // undo each other.
        double inch = cm * cmToInches;
        return inch;
    }

    /**
     * 変換はせずに、文字列をフォーマットして返却する
     *
     * @param lengthValue 長さ値
     * @return 単位付きの長さ表記
     */
    public String formatLengthValue(double lengthValue) {
        // Appends getName, not getShortName, with no space, so inches print as e.g. "19.7inches".
        return String.format("%.1f", roundToDecimals(lengthValue,1)) + lengthUnit.getName();
    }

    /**
     * 身長設定値に応じた単位名の取得
     *
     * @return cm or inches
     */
    public String getLengthUnitSymbol() {
        return lengthUnit.getName();
    }

    /**
     * 対象の値を小数点以下 decimal 桁で四捨五入して返却する
     *
     * @param frm     変換値
     * @param decimal 四捨五入する位
     * @return 算出後の値
     */
    public double roundToDecimals(double frm, double decimal) {
        // Scales by 10^decimal, rounds to a long and scales back: roundToDecimals(36.54, 1) ->
        // round(365.4) = 365 -> 36.5; the result can carry tiny binary error, such as
        // 36.500000000000004, which the callers' fixed-decimal formatting hides, and Math.round
        // rounds halves upward.
        return Math.round(frm * Math.pow(10.0, decimal)) * Math.pow(10.0, -1 * decimal);
    }

    /**
     * 月日を選択言語の形式で表示する
     *
     * @param month 月
     * @param day   日
     * @return formatted string
     */
    public String formatMonthDay(int month, int day) {
        // The pattern comes from the selected language's locale, and only month and day appear in
        // the output.
        String pattern = DateFormat.getBestDateTimePattern(this.language.getLocale(), "MMMd");
        Calendar calendar = Calendar.getInstance();
        // A fixed leap year keeps month 2, day 29 valid; month is converted from 1-based to
        // Calendar's 0-based index, and the lenient Calendar rolls an out-of-range day into the
        // next month rather than failing.
        calendar.set(2000, month - 1, day);

        return DateFormat.format(pattern, calendar).toString();
    }

    /**
     * 年月日を選択言語の形式で表示する
     *
     * @param year  年
     * @param month 月
     * @param day   日
     * @return formatted string
     */
    public String formatFullDate(int year, int month, int day) {
        String pattern = DateFormat.getBestDateTimePattern(this.language.getLocale(), "yyyyMMMd");
        Calendar calendar = Calendar.getInstance();
        // Same month conversion as formatMonthDay, but with the caller's year.
        calendar.set(year, month - 1, day);

        return DateFormat.format(pattern, calendar).toString();
    }

    /**
     * 月と日を数字で表示する
     *
     * @param month 月
     * @param day   日
     * @return formatted string
     */
    public String formatMonthDayShort(int month, int day) {
        // The "Md" skeleton gives a numeric month and day in the locale's order and separators.
        String pattern = DateFormat.getBestDateTimePattern(this.language.getLocale(), "Md");
        Calendar calendar = Calendar.getInstance();
        calendar.set(2000, month - 1, day);

        return DateFormat.format(pattern, calendar).toString();
    }

    /**
     * 年月を表示する
     *
     * @param year  年
     * @param month 月
     * @return formatted string
     */
    public String formatYearMonth(int year, int month) {
        String pattern = DateFormat.getBestDateTimePattern(this.language.getLocale(), "yyyyMMM");
        Calendar calendar = Calendar.getInstance();
        // Day 1 is used since the pattern shows only year and month.
        calendar.set(year, month - 1, 1);

        return DateFormat.format(pattern, calendar).toString();
    }

    /**
     * 定数cmToInchs = 0.393701
     */
    public final double cmToInches = 0.393701;

    /**
     * inches -> cm (/ 0.393701)
     *
     * @param inches 数値
     * @return 変換後の数値
     */
    public double inchesToCm(double inches) {
        // Dividing by the same factor reverses cmToInches: 19.68505 -> 50.
        return inches / cmToInches;
    }

    /**
     * kg -> lbs (= 2.20462)
     *
     * @param kg 数値
     * @return 変換後の数値
     */
    public double kgToLbs(double kg) {
        return kg * kgToLbs;
    }

    /**
     * lbs -> kg (= 2.20462)
     *
     * @param lbs 数値
     * @return 変換後の数値
     */
    public double lbsToKg(double lbs) {
        // Dividing by the same factor reverses kgToLbs: 7.71617 -> 3.5.
        return lbs / kgToLbs;
    }

    /**
     * 定数kgToLbs = 2.20462
     */
    public final double kgToLbs = 2.20462;
    /**
     * ozPerGramFactor = 0.13778875
     */
    public final double ozPerGramFactor = 0.13778875;

    /**
     * oz -> ml (= 0.033814)
     *
     * @param oz 数値
     * @return 変換後の数値
     */
    public int ozToMl(double oz) {
        // Divides by the mlToOz factor and rounds to a whole ml; because mlToOz rounds to one
        // decimal, a round trip can shift the value: 120 ml -> 4.1 oz -> 121.25 -> 121 ml.
        return (int) Math.round(oz / mlToOz);
    }

    /**
     * ml -> oz (= 0.033814)
     *
     * @param ml 数値
     * @return 変換後の数値
     */
    public double mlToOz(int ml) {
        // Rounded to one decimal here, so the further rounding in formatCapacityValue changes
        // nothing.
        return roundToDecimals(ml * mlToOz, 1);
    }

    /**
     * Millilitre-to-ounce factor used by mlToOz and ozToMl; the method of the same name is a
     * separate member.
     */
    public final double mlToOz = 0.033814;

    /**
     * 日数を各言語に応じた序数・単位でフォーマットする
     *
     * @param context Context
     * @param days    日数
     * @return 日数の後ろに付ける文字列
     */
    public String formatAgeDays(Context context, int days) {

        // Returns only the text that follows the number; the language comes from the lang string
        // resource, not from the language field.
        if (context.getString(R.string.lang).equals("en")) {
            // 11th, 12th, 13th は例外
            int lastTwoDigits = days % 100;
            // Numbers whose last two digits are 11 to 13 always take "th", so 111 -> "th day",
            // while 21 -> "st day" and 22 -> "nd day".
            if (lastTwoDigits >= 11 && lastTwoDigits <= 13) {
                return "th day";
            }
            switch (days % 10) {
                case 1:
                    return "st day";
                case 2:
                    return "nd day";
                case 3:
                    return "rd day";
                default:
                    return "th day";
            }
        } else if (context.getString(R.string.lang).equals("es")) {
            // Switches on the whole day count: only 1 and 3 give "er día"; every other value,
            // including 21, gives "o día".
            switch (days) {
                case 1:
                case 3:
                    return "er día";
                default:
                    return "o día";
            }
        } else {
            // Other languages use one fixed suffix from the string resources.
            return context.getString(R.string.fragment_home_age_day_unit);
        }
    }

    /**
     * 摂氏 -> 華氏 変換
     *
     * @param celsius 摂氏
     * @return 華氏
     */
    public double celsiusToFahrenheit(double celsius) {
        // Example: 100 -> 100 * 9 / 5.0 + 32 = 212.
        return celsius * 9 / 5.0 + 32;
    }

    /**
     * 華氏 -> 摂氏 変換
     *
     * @param fahrenheit 華氏
     * @return 摂氏
     */
    public double fahrenheitToCelsius(double fahrenheit) {
        // Example: 98.6 -> 66.6 * 5 / 9.0 = 37.
        return (fahrenheit - 32) * 5 / 9.0;
    }

    /**
     * セットアップする
     *
     * @param context Context
     */
    public void init(Context context) {
        Log.d("Localizer", "init");

        // 言語のSPからの復元
        SharedPreferences sp = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
        // Saved language choice; the non-Japanese date formatters take their locale from it.
        language = Language.fromCode(sp.getInt("language", 0));

        // 日本語かどうか
        isJapanese = context.getString(R.string.lang).equals("ja");
        // Both flags come from the lang code of the resources this Context resolves, which can
        // differ from the language field read above.
        isEnglish = context.getString(R.string.lang).equals("en");

        // 0始まり or 1始まり 0:00の表示結果を取得する
        Calendar cal = Calendar.getInstance();
        // Formats midnight in the device's time format: output containing "12", such as "12:00
        // AM", means hours count from 1, while "0:00" or "00:00" means from 0.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        String timeFormat = DateFormat.getTimeFormat(context).format(cal.getTime());
        if (timeFormat.contains("12")) {
            hourStartsAtZero = false;
            Log.d("Localizer", "startWith 1");
        } else {
            hourStartsAtZero = true;
            Log.d("Localizer", "startWith 0");
        }

        // 13時の時刻表記を取得
        cal.set(Calendar.HOUR_OF_DAY, 13);
        String timeFormat13h = DateFormat.getTimeFormat(context).format(cal.getTime());
        if (timeFormat13h.contains("13")) {
            use24HourFormat = true;
            Log.d("Localizer", "24 hour format");
        } else {
            use24HourFormat = false; // 12hour format
            Log.d("Localizer", "12 hour format");
        }
    }

    /**
     * 単位系を適用し、SPに個別の単位設定があればそれで上書きする
     *
     * @param unitSystem 単位系
     */
    public void applyUnitSystem(app.model.LengthUnit unitSystem) {
        // The parameter is app.model.LengthUnit, a different type from the nested LengthUnit;
        // METER selects all metric units, YARD all imperial ones, and any other constant keeps the
        // current units.
        switch (unitSystem) {
            case METER: {
                this.lengthUnit = LengthUnit.CM;
                this.weightUnit = WeightUnit.KG;
                this.capacityUnit = CapacityUnit.ML;
                this.temperatureUnit = TemperatureUnit.CELCIUS;
                break;
            }
            case YARD: {
                this.lengthUnit = LengthUnit.INCH;
                this.weightUnit = WeightUnit.LBS;
                this.capacityUnit = CapacityUnit.OZ;
                this.temperatureUnit = TemperatureUnit.FAHRENHEIT;
                break;
            }
        }

        // SPから復元
        SharedPreferences sharedPreferences = AppController.getInstance().getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
        int value = 0;
        // Each unit key overrides the system choice: 0 or any unlisted value keeps it, 1 forces
        // the metric unit, 2 the imperial one; e.g. YARD with unit_system_length = 1 gives CM
        // alongside LBS, OZ and FAHRENHEIT.
        value = sharedPreferences.getInt("unit_system_length", 0);
        switch (value) {
            case 0: {
                break;
            }
            case 1:{
                this.lengthUnit = LengthUnit.CM;
                break;
            }
            case 2: {
                this.lengthUnit = LengthUnit.INCH;
                break;
            }
        }

        value = sharedPreferences.getInt("unit_system_weight", 0);
        switch (value) {
            case 0: {
                break;
            }
            case 1:{
                this.weightUnit= WeightUnit.KG;
                break;
            }
            case 2: {
                this.weightUnit= WeightUnit.LBS;
                break;
            }
        }

        value = sharedPreferences.getInt("unit_system_capacity", 0);
        switch (value) {
            case 0: {
                break;
            }
            case 1:{
                this.capacityUnit = CapacityUnit.ML;
                break;
            }
            case 2: {
                this.capacityUnit = CapacityUnit.OZ;
                break;
            }
        }

        // Temperature follows the same 0/1/2 rule as the other three keys.
        value = sharedPreferences.getInt("unit_system_temperature", 0);
        switch (value) {
            case 0: {
                break;
            }
            case 1:{
                this.temperatureUnit = TemperatureUnit.CELCIUS;
                break;
            }
            case 2: {
                this.temperatureUnit = TemperatureUnit.FAHRENHEIT;
                break;
            }
        }

    }

    /**
     * 時刻が午前かどうか返却する
     *
     * @param hour 0-23
     * @return 0-11 -> true, 12-23 -> false
     */
    public boolean isAm(int hour) {
        // No range check: negative hours count as AM, and 24 or more as PM.
        return hour < 12;
    }

    /**
     * h の時刻を、フォーマット設定しただけの文字情報として取得する
     * e.g. h = 13, 12時間表記 -> 1
     *
     * @param h 時
     * @return 時の表記
     */
    public String formatHour(int h) {
        // Same hour rules as formatClockTime without minutes: 13 gives "13" or "1", and 0 gives
        // "0", "24" or "12" depending on the two flags.
        String text;
        if (use24HourFormat) {
            if (hourStartsAtZero == false && h == 0) {
                h = 24;
            }

            text = String.format("%d", h);
        } else {
            // 12hour format
            h = h % 12;
            if (hourStartsAtZero == false && h == 0) {
                h = 12;
            }

            text = String.format("%d", h);
        }

        return text;
    }

    /**
     * 選択された言語のフォントを取得する
     *
     * @param context Context
     * @return Typeface フォント情報
     */
    public Typeface getFont(Context context) {
        // Only the en, es and de resource languages get the bundled bold font; every other code
        // falls through to the system default.
        switch (context.getString(R.string.lang)) {
            case "en":
            case "es":
            case "de":
                return ResourcesCompat.getFont(context, R.font.nunito_bold);
            default:
                break;
        }
        return Typeface.DEFAULT;
    }

    /**
     * リソースの言語設定から言語を取得する
     *
     * @param context Context
     * @return Language 言語 (該当なしは英語)
     */
    public Language getLanguage(Context context) {
        Language language = null;
        // Codes not listed, including es, map to ENGLISH, so this never returns null.
        switch (context.getString(R.string.lang)) {
            case "ja":
                language = Language.JAPANESE;
                break;
            case "ko":
                language = Language.KOREAN;
                break;
            case "zh-Hant":
                language = Language.CHINESE_TRADITIONAL;
                break;
            case "zh-Hans":
                language = Language.CHINESE_SIMPLIFIED;
                break;
            case "de":
                language = Language.GERMAN;
                break;
            default:
                language = Language.ENGLISH;
                break;
        }

        return language;
    }

}
