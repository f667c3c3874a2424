/*
 * Lists the food groups a food can be filed under, and maps each group to its food types, an icon
 * resource number and a Japanese display label. Each mapping is a switch over every constant, so a
 * new constant needs a case in all three methods. Without one, calls on it reach the default
 * branch and throw NoWhenBranchMatchedException.
 */
package app.food;

import kotlin.NoWhenBranchMatchedException;

/**
 * 食品群
 */
public enum FoodGroup {
    ALL,
    CARB,       //穀類など炭水化物の多いもの
    VEGETABLE,  //野菜
    FRUIT,      //果物
    MEAT,       //肉
    FISH,       //魚
    BEAN,       //豆・加工品
    DAIRY,      //卵・乳製品
    SEASONING,  //調味料など
    DRINK,      //飲み物など
    OTHER,      //その他
    ;

    /**
     * Groups overlap: POTATO is returned for both CARB and VEGETABLE, SOY_MILK for BEAN and DRINK,
     * and MILK for DAIRY and DRINK, so one type can show up under two groups. ALL returns every
     * FoodType, and each call builds a new array, so a caller may change the result without
     * affecting later calls.
     */
    public FoodType[] getTypes() {
        return switch (this) {
            case ALL -> FoodType.values();
            case CARB -> new FoodType[]{FoodType.CARB, FoodType.POTATO};
            case VEGETABLE -> new FoodType[]{FoodType.VEGETABLE, FoodType.POTATO};
            case FRUIT -> new FoodType[]{FoodType.FRUIT};
            case MEAT -> new FoodType[]{FoodType.MEAT};
            case FISH -> new FoodType[]{FoodType.FISH};
            case BEAN -> new FoodType[]{FoodType.BEAN, FoodType.SOY_MILK};
            case DAIRY -> new FoodType[]{FoodType.DAIRY, FoodType.MILK};
            case SEASONING -> new FoodType[]{FoodType.SEASONING};
            case DRINK -> new FoodType[]{FoodType.DRINK, FoodType.SOY_MILK, FoodType.MILK};
            case OTHER -> new FoodType[]{FoodType.OTHER};
            default -> throw new NoWhenBranchMatchedException();
        };
    }

    /**
     * アイコンの drawable リソースID
     */
    public int getIconRes() {
        return switch (this) {
            case ALL -> 2131231323;
            case CARB -> 2131231325;
            case VEGETABLE -> 2131231333;
            case FRUIT -> 2131231329;
            case MEAT -> 2131231330;
            case FISH -> 2131231328;
            case BEAN -> 2131231324;
            case DAIRY -> 2131231326;
            case SEASONING -> 2131231332;
            case DRINK -> 2131231327;
            case OTHER -> 2131231331;
            default -> throw new NoWhenBranchMatchedException();
        };
    }

    public String getLabel() {
        return switch (this) {
            case ALL -> "すべて";
            case CARB -> "炭水化物";
            case VEGETABLE -> "野菜";
            case FRUIT -> "くだもの";
            case MEAT -> "肉";
            case FISH -> "魚";
            case BEAN -> "豆・加工品";
            case DAIRY -> "卵・乳製品";
            case SEASONING -> "調味料";
            case DRINK -> "飲料";
            case OTHER -> "その他";
            default -> throw new NoWhenBranchMatchedException();
        };
    }
}
