package app.growth;

/**
 * Which reference population the growth chart bands are drawn from (AppSettings.getGrowthCurveSource):
 * the WHO standards, the Japanese national survey, or the Japanese curves for twins or triplets.
 */
public enum GrowthSource {
    WHO,
    JAPAN,
    JAPAN_TWINS,
    JAPAN_TRIPLETS
}
