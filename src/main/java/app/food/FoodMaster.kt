/*
 * Reads rows of a local SQLite "food" table into Food objects and narrows them by keyword and
 * category; it also finds the current baby's record for a food. getFoods picks searchByName when a
 * keyword is given and getAllFoods otherwise, then keeps only foods whose type belongs to the
 * category. The database is opened once in init and stays open until close() closes the helper, so
 * close() must be the last call. getAllFoods caches its list after the first read, while
 * searchByName queries the table again on every call.
 */
package app.food

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import app.model.Baby
import app.model.FoodRecord

class FoodMaster(private val context: Context, private var baby: Baby) {

    /**
     * The readable database opened from this helper is shared by both queries for the object's
     * whole lifetime.
     */
    private val dbHelper: FoodDatabaseHelper
    private val database: SQLiteDatabase
    /**
     * Null until getAllFoods first finishes. After that, every caller gets this same list instance
     * back, and nothing in this class resets it.
     */
    private var cachedFoods: ArrayList<Food>? = null

    init {
        dbHelper = FoodDatabaseHelper(context)
        database = dbHelper.readableDatabase
    }

    fun close() {
        dbHelper.close()
    }

    /**
     * Only changes which baby findFoodRecord reads; the food lists do not depend on the baby.
     */
    fun setBaby(baby: Baby) {
        this.baby = baby
    }

    /**
     * Returns the first entry in the baby's memoList whose foodId equals food.id, or null when
     * there is none.
     */
    fun findFoodRecord(food: Food): FoodRecord? {
        return baby.memoList.where().equalTo("foodId", food.id).findFirst()
    }

    /**
     * Example: keyword "" with FoodGroup.ALL returns the full cached list; keyword "ab" with a
     * narrower group returns name matches, in food_order, whose type is in that group's types.
     */
    fun getFoods(keyword: String?, category: FoodGroup): ArrayList<Food> {
        Log.d("Layout", "select foods")
        var s = keyword
        val ret = ArrayList<Food>()
        val foods: ArrayList<Food> = if (s != null && s.length > 0) {
            // サーチ文字列を利用してFoodテーブルを検索する: 食品名（フリガナ）部分一致
            searchByName(s)
        } else {
            getAllFoods()
        }
        Log.d("Layout", "did get all")
        val ret2 = ArrayList<Food>()
        // カテゴリでフィルタする
        if (category == FoodGroup.ALL) {
            // For an empty keyword this is the cached list itself, not a copy.
            return foods
        }
        val types: Array<FoodType> = category.types
        // Filtering keeps the food_order sequence of the source list.
        for (f in foods) {
            if (types.contains(f.type)) {
                ret2.add(f)
            }
        }
        Log.d("Layout", "filtered")
        return ret2
    }

    /**
     * Matches the keyword as a substring of either name_jp or name_jp_yomi. The keyword is bound
     * as a parameter, not spliced into the SQL, but any % or _ inside it still act as LIKE
     * wildcards.
     */
    private fun searchByName(keyword: String): ArrayList<Food> {
        val results = ArrayList<Food>()
        val selection =
            "name_jp LIKE '%' || ? || '%' OR name_jp_yomi LIKE'%' || ? || '%'"
        // The keyword is passed twice because the selection has two ? placeholders, one per
        // column.
        val selectionArgs = arrayOf(keyword, keyword)

        val cursor = database.query(
            "food", // テーブル名
            null,        // カラム名（null は全カラム）
            selection,   // WHERE 句
            selectionArgs,        // WHERE 句の引数
            null,        // GROUP BY
            null,        // HAVING
            "food_order"        // ORDER BY
        )
        while (cursor.moveToNext()) {
            // getColumnIndexOrThrow throws IllegalArgumentException if a column is absent from the
            // table.
            val id = cursor.getInt(cursor.getColumnIndexOrThrow("food_id"))
            val order = cursor.getInt(cursor.getColumnIndexOrThrow("food_order"))
            val name_jp = cursor.getString(cursor.getColumnIndexOrThrow("name_jp"))
            val name_jp_yomi = cursor.getString(cursor.getColumnIndexOrThrow("name_jp_yomi"))
            val icon = cursor.getString(cursor.getColumnIndexOrThrow("icon"))
            val type = FoodType.fromValue(cursor.getInt(cursor.getColumnIndexOrThrow("type")))
            // Colour flags are stored as integers: any non-zero value means true.
            val red = cursor.getInt(cursor.getColumnIndexOrThrow("red")) != 0
            val yellow = cursor.getInt(cursor.getColumnIndexOrThrow("yellow")) != 0
            val green = cursor.getInt(cursor.getColumnIndexOrThrow("green")) != 0
            val allergy =
                AllergyLevel.fromValue(cursor.getInt(cursor.getColumnIndexOrThrow("allergy")))
            val early_term =
                TermMark.fromValue(cursor.getInt(cursor.getColumnIndexOrThrow("early_term")))
            val mid_term =
                TermMark.fromValue(cursor.getInt(cursor.getColumnIndexOrThrow("mid_term")))
            val late_term =
                TermMark.fromValue(cursor.getInt(cursor.getColumnIndexOrThrow("late_term")))
            val comp_term =
                TermMark.fromValue(cursor.getInt(cursor.getColumnIndexOrThrow("completion_term")))
            val comment = cursor.getString(cursor.getColumnIndexOrThrow("comment"))

            results.add(
                Food(id,order,name_jp,name_jp_yomi,icon,type,red,yellow,green,allergy,early_term,mid_term,late_term,comp_term,comment)
            )
        }
        cursor.close()
        return results

    }

    fun getAllFoods(): ArrayList<Food> {
        // The cache is not tied to a keyword, because only the unfiltered list is stored in it.
        if (cachedFoods != null) return cachedFoods!!
        val results = ArrayList<Food>()
        val db = database
        val cursor = db.query("food", null, null, null, null, null, "food_order")

        // Column indexes are looked up once before the loop, instead of once per row as in
        // searchByName.
        val id_idx = cursor.getColumnIndex("food_id")
        val order_idx = cursor.getColumnIndex("food_order")
        val name_jp_idx = cursor.getColumnIndex("name_jp")
        val yomi_idx = cursor.getColumnIndex("name_jp_yomi")
        val icon_idx = cursor.getColumnIndex("icon")
        val types_idx = cursor.getColumnIndex("type")
        val red_idx = cursor.getColumnIndex("red")
        val yellow_idx = cursor.getColumnIndex("yellow")
        val green_idx = cursor.getColumnIndex("green")
        val allergy_idx = cursor.getColumnIndex("allergy")
        val early_term_idx = cursor.getColumnIndex("early_term")
        val mid_term_idx = cursor.getColumnIndex("mid_term")
        val late_term_idx = cursor.getColumnIndex("late_term")
        val complete_term_idx = cursor.getColumnIndex("completion_term")
        val memo_idx = cursor.getColumnIndex("comment")
        while (cursor.moveToNext()) {
            val id = cursor.getInt(id_idx)
            val order = cursor.getInt(order_idx)
            val name_jp = cursor.getString(name_jp_idx)
            val name_jp_yomi = cursor.getString(yomi_idx)
            val icon = cursor.getString(icon_idx)
            val type = FoodType.fromValue(cursor.getInt(types_idx))
            val red = cursor.getInt(red_idx) != 0
            val yellow = cursor.getInt(yellow_idx) != 0
            val green = cursor.getInt(green_idx) != 0
            val allergy_level = AllergyLevel.fromValue( cursor.getInt(allergy_idx))
            val early_term = TermMark.fromValue(cursor.getInt(early_term_idx))
            val mid_term = TermMark.fromValue(cursor.getInt(mid_term_idx))
            val late_term = TermMark.fromValue(cursor.getInt(late_term_idx))

            val complete_term = TermMark.fromValue(cursor.getInt(complete_term_idx))
            val memo = cursor.getString(memo_idx)

            results.add(
                Food(id,order,name_jp,name_jp_yomi,icon,type,red,yellow,green,allergy_level,early_term,mid_term,late_term,complete_term,memo)
            )
        }
        cursor.close()
        // The cache is set only after the cursor has been fully read, so a failed read leaves it
        // null and the next call tries again.
        cachedFoods = results
        return results
    }
}
