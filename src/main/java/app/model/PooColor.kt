/*
 * Maps stored numeric color codes to enum constants, each with a localized label lookup and a
 * color resource. Values round-trip through value and fromValue, and any code without an exact
 * match falls back to Default.
 */
package app.model

import android.content.Context
import jp.co.mivavio.piyolog.R

/**
 * value is compared as a Double with ==, so a stored 6.0 maps to Red but 6.5 maps to Default.
 */
enum class PooColor(val value: Double) {
	/**
	 * Default returns an empty label instead of reading a string resource, though it still has a
	 * color.
	 */
	Default(0.0) {
		override fun getLabel(context: Context): String {
			return ""
		}
		override val color = R.color.black_white
	},
	White(1.0) {
		override fun getLabel(context: Context): String {
			return context.getString(R.string.poo_white)
		}
		override val color = R.color.poo_text_white
	},
	Yellow(2.0) {
		override fun getLabel(context: Context): String {
			return context.getString(R.string.poo_yellow)
		}
		override val color = R.color.poo_text_yellow
	},
	Orange(3.0) {
		override fun getLabel(context: Context): String {
			return context.getString(R.string.poo_orange)
		}
		override val color = R.color.poo_text_orange
	},
	Brown(4.0) {
		override fun getLabel(context: Context): String {
			return context.getString(R.string.poo_brown)
		}
		override val color = R.color.poo_text_brown
	},
	Green(5.0) {
		override fun getLabel(context: Context): String {
			return context.getString(R.string.poo_green)
		}
		override val color = R.color.poo_text_green
	},
	Red(6.0) {
		override fun getLabel(context: Context): String {
			return context.getString(R.string.poo_red)
		}
		override val color = R.color.poo_text_red
	},
	Black(7.0) {
		override fun getLabel(context: Context): String {
			return context.getString(R.string.poo_black)
		}
		override val color = R.color.poo_text_black
	};

	abstract fun getLabel(context: Context): String
	abstract val color: Int

	companion object {
		@JvmStatic
		fun fromValue(value: Double) : PooColor {
			// A linear scan over all eight constants; the first exact match wins.
			for (type in PooColor.values()) {
				if (type.value == value) {
					return type
				}
			}
			return Default
		}
	}
}
