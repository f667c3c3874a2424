package app.growth;

/**
 * Kind of growth chart point a tap found (GrowthTapEvent.type). The popup picks its colour and value
 * format from it; the Adjusted kinds are the corrected-age curves counted from the due date. None
 * means the tap hit no point.
 */
public enum PopupType {
    None,
    Height,
    Weight,
    Head,
    Chest,
    HeightAdjusted,
    WeightAdjusted,
    HeadAdjusted,
    ChestAdjusted
}
