/*
 * Maps the chosen icon theme to drawable resource IDs and to PDF image paths under the app's files
 * directory, building each name from a per-theme prefix plus an event or input icon name. The
 * current choice lives in the theme field of the shared instance. loadTheme restores it from the
 * PiyoLogData preferences and saveTheme writes it back, so loadTheme must run before the lookups
 * for a stored choice to take effect. Drawables are resolved by name at runtime with
 * getIdentifier, which returns 0 when no drawable has that name.
 */
package app.common

import android.content.Context
import app.billing.PurchaseManager
import app.input.InputType
import app.model.EventType
import app.model.Sex
import jp.co.mivavio.piyolog.R
import java.io.File

/**
 * アプリで使用するアイコンのテーマを管理するクラス
 */
class IconThemeManager {

	// =========================================================================

	/**
	 * アイコンテーマの種類
	 */
	enum class IconTheme(val code:Int) {
		/** キュート(無料・デフォルト) */
		CUTE(0) {
			override fun isPremium() = false
			override fun getName() = "cute"
			override fun getLabel(context:Context) = context.getString(R.string.icon_theme_cute)
		},
		/** シンプル(無料) */
		SIMPLE(1) {
			override fun isPremium() = false
			override fun getName() = "simple"
			override fun getLabel(context:Context) = context.getString(R.string.icon_theme_simple)
		},
		/** シンプル2(有料) */
		SIMPLE2(2) {
			override fun isPremium() = true
			override fun getName() = "simple2"
			override fun getLabel(context:Context) = context.getString(R.string.icon_theme_simple2)
		},
		/** カジュアル(有料) */
		CASUAL(3) {
			override fun isPremium() = true
			override fun getName() = "casual"
			override fun getLabel(context:Context) = context.getString(R.string.icon_theme_casual)
		};

		/**
		 * loadTheme keeps a theme with isPremium true only for premium purchasers; getName and
		 * getLabel give each theme's fixed name and its localized label.
		 */
		abstract fun isPremium():Boolean
		abstract fun getName():String
		abstract fun getLabel(context:Context):String

		companion object {
			/**
			 * Linear search by stored code; an unknown code, for example 7 read from preferences,
			 * falls back to CUTE instead of failing.
			 */
			fun fromCode(code:Int):IconTheme {
				for(theme in IconTheme.values()) {
					if(theme.code == code) {
						return theme
					}
				}
				return CUTE
			}
		}
	}

	// =========================================================================

	/**
	 * 現在のテーマ
	 */
	var theme = IconTheme.CUTE


	/**
	 * PDFで使用するアイコン画像のファイル名を返します。
	 */
	private fun pdfName(eventType:EventType):String {
		// MEMO has a single PDF image shared by all themes, so it returns before any prefix is
		// chosen.
		if(eventType == EventType.MEMO) {
			return "pdf_memo.png"
		}
		val prefix = when(theme) {
			IconTheme.CUTE -> "pdf_"
			IconTheme.SIMPLE -> "pdf_simple_"
			IconTheme.SIMPLE2 -> "pdf_simple2_"
			IconTheme.CASUAL -> "pdf_casual_"
		}
		// For example, SIMPLE with icon name x gives pdf_simple_x.png, which getResourcePath turns
		// into a full path.
		return prefix + eventType.iconName() + ".png"
	}


	/**
	 * 各種イベント用リソース(PNG画像)を返します。
	 * @param context 値を取得するためのコンテキスト
	 * @param eventType イベントタイプ
	 * @return イベント用のリソースID
	 */
	fun getEventDrawableId(context:Context, eventType:EventType):Int {
		if(eventType == EventType.MEMO) {
			return R.drawable.event_memo
		}
		val prefix = when(theme) {
			IconTheme.CUTE -> "detail_cute_"
			IconTheme.SIMPLE -> "detail_simple_"
			IconTheme.SIMPLE2 -> "detail_simple2_"
			IconTheme.CASUAL -> "detail_casual_"
		}
		// The name is the prefix plus the event's icon name, for example detail_casual_ plus that
		// name for CASUAL. The result is 0 if the drawable is missing.
		return context.resources.getIdentifier(prefix + eventType.iconName(), "drawable", context.packageName)
	}


	/**
	 * おむつアイコン用のリソースIDを返します。
	 * @param context 値を取得するためのコンテキスト
	 * @return 画像のリソースID
	 */
	fun getPeeDrawableId(context:Context):Int {
		val prefix = when(theme) {
			IconTheme.CUTE -> "detail_cute_"
			IconTheme.SIMPLE -> "detail_simple_"
			IconTheme.SIMPLE2 -> "detail_simple2_"
			IconTheme.CASUAL -> "detail_casual_"
		}
		// All themes share the pee_poo suffix; only the prefix differs.
		return context.resources.getIdentifier(prefix + "pee_poo", "drawable", context.packageName)
	}


	/**
	 * 性別に応じた画像のIDリソースを返します。
	 * @param context 値を取得するためのコンテキスト
	 * @param sexType 取得したい性別
	 * @return 画像のリソースID
	 */
	fun getSexDrawableId(context:Context, sexType:Sex):Int {
		// Only CUTE has images that depend on sex, and any Sex value other than MAN or WOMAN gives
		// 0. Every other theme returns one shared image whatever the sex.
		if(theme == IconTheme.CUTE) {
			return when(sexType) {
				Sex.MAN -> context.resources.getIdentifier("boy", "drawable", context.packageName)
				Sex.WOMAN -> context.resources.getIdentifier("girl", "drawable", context.packageName)
				else -> 0
			}
		}
		else {
			return context.resources.getIdentifier("simple_piyo", "drawable", context.packageName)
		}
	}


	/**
	 * メニュー用画像のリソースIDを返します。
	 * @param context 取得するためのコンテキスト
	 * @return 画像のリソースID
	 */
	fun getMenuDrawableId(context:Context, inputType:InputType):Int {
		// MEMO uses a fixed drawable in every theme, as getEventDrawableId does for events.
		if(inputType == InputType.MEMO) {
			return R.drawable.menu_memo
		}
		val prefix = when(theme) {
			IconTheme.CUTE -> "menu_cute_"
			IconTheme.SIMPLE -> "menu_simple_"
			IconTheme.SIMPLE2 -> "menu_simple2_"
			IconTheme.CASUAL -> "menu_casual_"
		}
		return context.resources.getIdentifier(prefix + inputType.menuIconName(), "drawable", context.packageName)
	}


	/**
	 * 詳細画面用イベントのミニアイコンのリソースIDを返します。
	 * @param context 取得するためのコンテキスト
	 * @return 画像のリソースID
	 */
	fun getMiniDetailDrawableId(context:Context, eventType:EventType):Int {
		// CUTE reuses its full-size detail_cute_ images, while the other themes use separate mini
		// variants under detail_mini_ prefixes.
		val prefix = when(theme) {
			IconTheme.CUTE -> "detail_cute_"
			IconTheme.SIMPLE -> "detail_mini_simple_"
			IconTheme.SIMPLE2 -> "detail_mini_simple2_"
			IconTheme.CASUAL -> "detail_mini_casual_"
		}
		return context.resources.getIdentifier(prefix + eventType.iconName(), "drawable", context.packageName)
	}


	/**
	 * 詳細画面用の哺乳瓶アイコンのリソースIDを返します。
	 * @param context 取得するためのコンテキスト
	 * @return 画像のリソースID
	 */
	fun getMilkDrawableId(context:Context):Int {
		// Uses the same prefix table as getMiniDetailDrawableId, with the fixed name milk2.
		val prefix = when(theme) {
			IconTheme.CUTE -> "detail_cute_"
			IconTheme.SIMPLE -> "detail_mini_simple_"
			IconTheme.SIMPLE2 -> "detail_mini_simple2_"
			IconTheme.CASUAL -> "detail_mini_casual_"
		}
		return context.resources.getIdentifier(prefix + "milk2", "drawable", context.packageName)
	}


	/**
	 * 詳細画面用のお昼寝アイコンのリソースIDを返します。
	 * @param context 取得するためのコンテキスト
	 * @return 画像のリソースID
	 */
	fun getNapDrawableId(context:Context):Int {
		val prefix = when(theme) {
			IconTheme.CUTE -> "detail_cute_"
			IconTheme.SIMPLE -> "detail_mini_simple_"
			IconTheme.SIMPLE2 -> "detail_mini_simple2_"
			IconTheme.CASUAL -> "detail_mini_casual_"
		}
		return context.resources.getIdentifier(prefix + "nap", "drawable", context.packageName)
	}


	/**
	 * Only builds a path inside the resources folder of filesDir; whether the file exists is not
	 * checked.
	 */
	fun getResourcePath(context:Context, eventType:EventType):String {
		return File(context.filesDir, "resources").path + "/" + pdfName(eventType)
	}


	fun getMilkPath(context: Context):String {
		val resources = File(context.filesDir, "resources")
		// CUTE's milk image uses the base name bottled_milk, while the other themes use milk2.
		return when(theme) {
			IconTheme.CUTE -> resources.path + "/pdf_bottled_milk.png"
			IconTheme.SIMPLE -> resources.path + "/pdf_simple_milk2.png"
			IconTheme.SIMPLE2 -> resources.path + "/pdf_simple2_milk2.png"
			IconTheme.CASUAL -> resources.path + "/pdf_casual_milk2.png"
		}
	}


	/**
	 * テーマを切り替えます。
	 */
	fun saveTheme(context:Context, type:IconTheme) {
		// The in-memory theme changes at once, and apply() writes the code under icon_theme
		// asynchronously.
		theme = type
		context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
			.edit().putInt("icon_theme", type.code).apply()
	}


	/**
	 * テーマを読込みます。
	 */
	fun loadTheme(context:Context) {
		val prefs = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
		// The default 0 maps to CUTE when nothing has been saved yet.
		theme = IconTheme.fromCode(prefs.getInt("icon_theme", 0))

		// 有料版のアイコンテーマを有料版ユーザーが利用できるようにする
		if(theme.isPremium() && !PurchaseManager.getInstance().isPremium()) {
			// The reset to CUTE happens only in memory, and the saved code stays. A later
			// loadTheme by a user who has become premium therefore restores the premium theme.
			theme = IconTheme.CUTE
		}
	}


	// =====================================================================================================

	companion object {
		/**
		 * The second null check inside synchronized stops two threads that both saw null from each
		 * creating an instance. Volatile makes the assigned instance visible to other threads.
		 */
		@Volatile
		private var sharedInstance:IconThemeManager? = null

		/** インスタンス */
		@JvmStatic
		val instance:IconThemeManager
			get() = sharedInstance ?: synchronized(this) {
				sharedInstance ?: IconThemeManager().also { sharedInstance = it }
			}
	}
}
