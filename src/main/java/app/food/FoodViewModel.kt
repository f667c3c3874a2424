/*
 * Keeps the food screen's keyword, category and filter state across configuration changes, and
 * owns one FoodMaster that the first initialize call creates and onCleared closes.
 */
package app.food

import android.content.Context
import androidx.lifecycle.ViewModel
import app.model.Baby

class FoodViewModel: ViewModel() {
    var state: FoodFilter? = null
    lateinit var foodMaster: FoodMaster
    var keyword: String? = null
    var category: FoodGroup = FoodGroup.ALL
    private var initialized = false

    fun initialize(context: Context, baby: Baby) {
        if (initialized) {
            return
        }
        foodMaster = FoodMaster(context,baby)
        initialized = true
    }

    override fun onCleared() {
        super.onCleared()
        foodMaster.close()
    }
}
