/*
 * Holds one food entry as an immutable, Parcelable value and resolves its icon to an Android
 * drawable id or a PDF asset file name. Enums are flattened to their integer codes and booleans to
 * single bytes when written. The parcel constructor reads them back through each enum's fromValue
 * in exactly the same order. Both icon helpers derive their name from the icon string in the same
 * way.
 */
package app.food

import android.content.Context
import android.os.Parcel
import android.os.Parcelable

class Food (
    val id: Int,
    val orderIndex: Int,
    val nameJp: String,
    val nameJpYomi: String,
    val icon: String,
    val type: FoodType,
    val isStaple: Boolean,
    val isSeasonal: Boolean,
    val isRecommended: Boolean,
    val allergy: AllergyLevel,
    val earlyTerm: TermMark,
    val midTerm: TermMark,
    val lateTerm: TermMark,
    val completionTerm: TermMark,
    val comment: String
) : Parcelable {

    /**
     * Reads fields in the exact order writeToParcel writes them, since a Parcel has no field
     * names; reordering either side shifts every following value.
     */
    constructor(parcel: Parcel) : this (
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        FoodType.fromValue(parcel.readInt()),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        AllergyLevel.fromValue(parcel.readInt()),
        TermMark.fromValue(parcel.readInt()),
        TermMark.fromValue(parcel.readInt()),
        TermMark.fromValue(parcel.readInt()),
        TermMark.fromValue(parcel.readInt()),
        parcel.readString()!!
    ) {
    }

    companion object CREATOR : Parcelable.Creator<Food> {
        override fun createFromParcel(parcel: Parcel): Food {
            return Food(parcel)
        }

        override fun newArray(size: Int): Array<Food?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The order of writes here is the wire format the parcel constructor depends on.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeInt(orderIndex)
        dest.writeString(nameJp)
        dest.writeString(nameJpYomi)
        dest.writeString(icon)
        dest.writeInt(type.value)
        dest.writeByte((if (isStaple) 1 else 0).toByte())
        dest.writeByte((if (isSeasonal) 1 else 0).toByte())
        dest.writeByte((if (isRecommended) 1 else 0).toByte())
        dest.writeInt(allergy.value)
        dest.writeInt(earlyTerm.value)
        dest.writeInt(midTerm.value)
        dest.writeInt(lateTerm.value)
        dest.writeInt(completionTerm.value)
        dest.writeString(comment)
    }

    fun getIconResId(context: Context): Int {
        // Hyphens become underscores because Android resource names cannot contain hyphens; for
        // example, icon "sweet-potato" resolves to "food_icon_sweet_potato", and getIdentifier
        // returns 0 if no such drawable exists.
        val iconName = icon.replace("-", "_")
        return context.resources.getIdentifier("food_icon_" + iconName, "drawable", context.packageName)
    }

    fun getPdfIconName() : String {
        val iconName = icon.replace("-", "_")
        return "pdf_food_icon_" + iconName + ".png"
    }
}
