/*
 * Numeric food category codes as stored; fromValue throws NoSuchElementException for codes outside
 * 0–12.
 */
package app.food

enum class FoodType(val value: Int) {
    CARB(0),
    VEGETABLE(1),
    FRUIT(2),
    MEAT(3),
    FISH(4),
    BEAN(5),
    DAIRY(6),
    SEASONING(7),
    DRINK(8),
    OTHER(9),
    POTATO(10),

    SOY_MILK(11),
    MILK(12);

    companion object {
        fun fromValue(value: Int): FoodType {
            return FoodType.values().first {it.value == value}
        }
    }

}
