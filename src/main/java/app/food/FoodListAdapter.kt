/*
 * Feeds a ListView with one row per food: icon, name, a caution marker, four stage marks and an
 * eaten-status check icon. foods and foodMaster must be assigned before the list asks for rows.
 * getView obtains or inflates a row view. It then binds the food, looking up its record through
 * foodMaster. Taps on the check icon are forwarded to listener with the row's food.
 */
package app.food

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.model.FoodStatus
import jp.co.mivavio.piyolog.R

class FoodListAdapter : BaseAdapter() {
    /**
     * Read at click time, so a listener assigned after binding still receives taps.
     */
    var listener: OnFoodClickListener? = null

    /**
     * Must be assigned before the adapter is attached; getCount and getItem throw until then.
     */
    lateinit var foods: ArrayList<Food>

    /**
     * Used on every bind to fetch the food's record, which drives the check icon.
     */
    lateinit var foodMaster: FoodMaster

    /**
     * The stage whose mark is drawn full-size; all other stages use small icons, so with YET every
     * mark is small.
     */
    var term = WeaningStage.YET

    override fun getItem(position: Int): Food {
        return foods[position]
    }

    override fun getItemId(position: Int): Long {
        // The food's own id serves as the stable row id.
        return getItem(position).id.toLong()
    }

    override fun getCount(): Int {
        return foods.size
    }

    private fun createView(parent: ViewGroup?): View {
        if (parent == null) return View(null)
        val context: Context = parent.context
        val inflater = LayoutInflater.from(context)
        // Inflating with attachToRoot false lets the ListView add the row itself while still using
        // the parent's layout parameters.
        return inflater.inflate(R.layout.cell_food_list, parent, false)
    }

    private fun bindView(context: Context, food: Food, holder: ViewHolder) {

        Log.d("Layout", "A")

        val record = foodMaster.findFoodRecord(food)
        // binding
        Log.d("Layout", "B")
        holder.foodIconView.setImageResource(food.getIconResId(context))
        holder.foodNameView.text = food.nameJp
        // Any allergy level other than NONE, including CAUTION and CAREFUL, shows the caution
        // marker.
        holder.cautionView.visibility = if ((food.allergy == AllergyLevel.NONE)) View.GONE else View.VISIBLE
        // Example: with term MID, only the mid-stage mark uses the full-size icon; early, late and
        // completion use small ones.
        holder.earlyTermView.setImageResource(if (term == WeaningStage.EARLY) food.earlyTerm.getIconResId() else food.earlyTerm.getSmallIconResId())
        holder.midTermView.setImageResource(if (term == WeaningStage.MID) food.midTerm.getIconResId() else food.midTerm.getSmallIconResId())
        holder.lateTermView.setImageResource(if (term == WeaningStage.LATE) food.lateTerm.getIconResId() else food.lateTerm.getSmallIconResId())
        holder.completionTermView.setImageResource(if (term == WeaningStage.COMPLETION) food.completionTerm.getIconResId() else food.completionTerm.getSmallIconResId())
        if (record != null) {
            // A YET record and a missing record both get the gray tint; every other status clears
            // it, because a recycled row may still carry the tint from an earlier food.
            if (record.getStatusEnum() == FoodStatus.YET) {
                val color = ContextCompat.getColor(context, R.color.weak_gray)
                holder.checkImageView.setColorFilter(color)
            } else {
                holder.checkImageView.clearColorFilter()
            }
            holder.checkImageView.setImageResource(record.getStatusEnum().getIconRes())
        } else {
            val color = ContextCompat.getColor(context, R.color.weak_gray)
            holder.checkImageView.setColorFilter(color)
            holder.checkImageView.setImageResource(R.drawable.food_check_yet)
        }
        // Re-set on every bind so a reused row reports its current food rather than the one it
        // showed before.
        holder.checkImageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                listener?.onFoodClick(food)
            }
        })
        Log.d("Layout", "C")
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val food = getItem(position)
        val cell: View = convertView ?: createView(parent)
        // Uses a ViewHolder stored in the row's tag when one exists; otherwise the views are
        // looked up again.
        var holder = cell.tag as? ViewHolder
        if (null == holder) {
            holder = ViewHolder(cell)
        }
        // Requires a non-null parent; the non-null assertion throws otherwise.
        var context:Context = parent!!.context
        bindView(context, food, holder)
        return cell
    }

    /**
     * Every id here must exist in cell_food_list, or the view lookup fails when the holder is
     * built.
     */
    class ViewHolder(cell: View) {
        val checkImageView: ImageView = cell.findViewById(R.id.check_image_view)
        val foodIconView: ImageView = cell.findViewById(R.id.food_icon_image_view)
        val foodNameView: TextView = cell.findViewById(R.id.food_name_text_view)
        val cautionView: ImageView = cell.findViewById(R.id.caution_image_view)
        val earlyTermView : ImageView = cell.findViewById(R.id.early_term_image_view)
        val midTermView : ImageView = cell.findViewById(R.id.mid_term_image_view)
        val lateTermView : ImageView = cell.findViewById(R.id.late_term_image_view)
        val completionTermView : ImageView = cell.findViewById(R.id.completion_term_image_view)

    }

    interface OnFoodClickListener {
        fun onFoodClick(food: Food)
    }
}
