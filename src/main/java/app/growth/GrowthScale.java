package app.growth;

/**
 * Age span of a growth chart page. The month count is the width of the chart: the height/weight
 * pages split it into 12 columns, and the head/chest page (HEAD) always spans four years.
 */
public enum GrowthScale {
    NONE(12),
    ONE_YEAR(12),
    TWO_YEARS(24),
    FOUR_YEARS(48),
    TWELVE_YEARS(144),
    HEAD(48);

    private final int monthCount;

    GrowthScale(int monthCount) {
        this.monthCount = monthCount;
    }

    /** Months from birth covered by the chart width. */
    public int getMonthCount() {
        return monthCount;
    }
}
