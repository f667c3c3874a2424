/*
 * Maps stored hardness codes to enum constants whose labels are read from string resources through
 * the AppController instance on each access. fromValue falls back to Default for unknown codes.
 */
package app.model

import jp.co.mivavio.piyolog.AppController
import jp.co.mivavio.piyolog.R

enum class PooHardness(val value: Double) {
	/**
	 * Default reuses the normal text wrapped in parentheses, so it reads differently from Normal.
	 */
	Default(0.0) {
		override val label: String
			get() = "(" + AppController.getInstance().wrappedContext.getString(R.string.poo_hardness_normal) + ")"
	},
	/**
	 * Codes do not follow declaration order: Normal is 4.0 while Diarrhea is 1.0, so ordinal and
	 * value differ.
	 */
	Normal(4.0) {
		override val label: String
			get() = AppController.getInstance().wrappedContext.getString(R.string.poo_hardness_normal)
	},
	Diarrhea(1.0) {
		override val label: String
			get() = AppController.getInstance().wrappedContext.getString(R.string.poo_hardness_diarrhea)
	},
	Soft(2.0) {
		override val label: String
			get() = AppController.getInstance().wrappedContext.getString(R.string.poo_hardness_soft)
	},
	Hard(3.0) {
		override val label: String
			get() = AppController.getInstance().wrappedContext.getString(R.string.poo_hardness_hard)
	};

	abstract val label: String

	companion object {
		@JvmStatic
		fun fromValue(value: Double) : PooHardness {
			for (type in PooHardness.values()) {
				if (type.value == value) {
					return type
				}
			}
			return Default
		}
	}
}
