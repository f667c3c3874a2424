/*
 * Identifies a vaccine type at a given age and picks its icons, PDF image path and display text
 * from two flags read off the type. Equality and hashing use only type and age, so groups with the
 * same pair work as the same map key or set member. The companion holds two age-mapping functions
 * that take the same (age, level) arguments.
 */
package app.model

import android.content.Context
import jp.co.mivavio.piyolog.R
import java.io.File

class VaccineGroup(type: VaccineType, age: Int) {
	val type:VaccineType = type
	val age: Int = age
	/**
	 * isLevelOne reads type.isRoutine and isRoutine reads type.isSubsidized, so these names do not
	 * match the type's own flags.
	 */
	val isLevelOne: Boolean get() = type.isRoutine
	val isRoutine: Boolean get() = type.isSubsidized

	val iconResId: Int
		get()
		{
			// The two flags select one of four drawables; for example, level one and not routine
			// gives pdf_vaccine_voluntary_l1.
			if (isLevelOne)
			{
				return if (isRoutine)
					R.drawable.pdf_vaccine_routine_l1
				else
					R.drawable.pdf_vaccine_voluntary_l1
			}
			else
			{
				return if (isRoutine)
					R.drawable.pdf_vaccine_routine_l2
				else
					R.drawable.pdf_vaccine_voluntary_l2
			}
		}

	val largeIconResId: Int
		get()
		{
			// Makes the same four-way choice as iconResId, using the large drawables.
			if (isLevelOne)
			{
				return if (isRoutine)
					R.drawable.vaccine_routine_l1_large
				else
					R.drawable.vaccine_voluntary_l1_large
			}
			else
			{
				return if (isRoutine)
					R.drawable.vaccine_routine_l2_large
				else
					R.drawable.vaccine_voluntary_l2_large
			}
		}

	/**
	 * Builds a path under filesDir/resources with the same four-way choice as iconResId and does
	 * not check that the file exists.
	 */
	fun getPdfPath(context : Context): String {
		val file = File(context.filesDir, "resources")
		return if (isLevelOne) {
			if (isRoutine)
				file.path + "/pdf_vaccine_routine_l1.png"
			else
				file.path + "/pdf_vaccine_voluntary_l1.png"
		}
		else
		{
			if (isRoutine)
				file.path + "/pdf_vaccine_routine_l2.png"
			else
				file.path + "/pdf_vaccine_voluntary_l2.png"
		}
	}

	override fun equals(other: Any?): Boolean
	{
		if (other is VaccineGroup)
		{
			return (type == other.type && age == other.age)
		}

		return false
	}

	override fun hashCode(): Int
	{
		// Matches equals: the same type and age always give the same hash.
		return 31 * type.hashCode() + age
	}

	val typeName: String get()
	{
		return type.getShortName()
	}

	val displayName: String get()
	{
		// Only INFLUENZA and PALIVIZUMAB append the age; for example, INFLUENZA at age 2 gives the
		// full name followed by "(2年)".
		return when (type)
		{
			VaccineType.INFLUENZA ->
			{
				StringBuilder().append(type.getFullName()).append(String.format("(%d年)", age)).toString()
			}
			VaccineType.PALIVIZUMAB ->
			{
				StringBuilder().append(type.getFullName()).append(String.format("(%d年\u301C)", age)).toString()
			}
			else -> {
				type.getFullName()
			}
		}
	}

	companion object
	{
		// One less than age when level is below 4, otherwise age unchanged
		fun adjustAge(age: Int, level: Int): Int
		{
			// For example, adjustAge(5, 3) gives 4 and adjustAge(5, 4) gives 5.
			return if (level < 4)
				age - 1
			else
				age
		}

		// Ignores level and returns age unchanged, with the same signature as adjustAge.
		fun keepAge(age: Int, level: Int): Int
		{
			return age
		}
	}
}
