/*
 * Applies the selected baby's color theme and stores the current icon theme before the activity is
 * created, and wraps the base context with the chosen language. On every resume it compares both
 * stored values with the current settings and recreates the activity when either differs.
 * Subclasses must call super.onCreate before inflating views so the theme is already set.
 */
package jp.co.mivavio.piyolog;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.common.IconThemeManager;
import app.common.Localizer;

import app.model.Baby;
import app.model.BabyColorTheme;
import app.model.DataManager;

/**
 * BaseActivity
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Two callbacks, one for confirm and one for cancel. Nothing in this class calls them.
     */
    public interface Listener {
        void onConfirm();

        void onCancel();
    }

    /**
     * Stays DEFAULT when no baby was selected at creation. It is only replaced in onCreate and
     * only read in recreateIfChanged.
     */
    BabyColorTheme currentTheme = BabyColorTheme.DEFAULT;
    IconThemeManager.IconTheme currentStyle = IconThemeManager.IconTheme.CUTE;

    /**
     * 再生成が必要な場合、再生成する
     */
    public boolean recreateIfChanged() {
        // If no baby was selected at creation, currentTheme is still DEFAULT. A baby selected
        // later whose color is not DEFAULT therefore triggers a recreate here.
        final Baby baby = DataManager.getInstance().getSelectedBaby(this);
        // Without a current baby the color-theme check is skipped; only the icon theme is
        // checked.
        if (baby == null) {
            if (currentStyle != IconThemeManager.getInstance().getTheme()) {
                // Returns true after recreate() so callers know the activity is being rebuilt and
                // can stop further work.
                recreate();
                return true;
            }
            return false;
        }

        // カラーテーマの変化
        final BabyColorTheme theme = baby.loadBabyColor(this);
        if (currentTheme != theme) {
            recreate();
            return true;
        }

        // アイコンの変化
        if (currentStyle != IconThemeManager.getInstance().getTheme()) {
            recreate();
            return true;
        }

        return false;
    }

    @Override
    protected void attachBaseContext(final Context newBase) {
        // The language wrapper is applied before the context is attached, so every resource lookup
        // in the activity resolves in the chosen language.
        super.attachBaseContext(Localizer.wrapWithLanguage(newBase));
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        final Baby baby = DataManager.getInstance().getSelectedBaby(this);
        if (baby != null) {
            // カラーテーマの適用
            currentTheme = baby.loadBabyColor(this);
            // setTheme only takes effect for views inflated afterwards, which is why it runs
            // before super.onCreate and before any subclass calls setContentView.
            setTheme(currentTheme.getThemeStyle());
        }

        // アイコンテーマの保持
        currentStyle = IconThemeManager.getInstance().getTheme();
        // Runs only after both the theme and the icon style have been captured.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Catches theme or icon changes made on another screen while this one sat in the back
        // stack.
        recreateIfChanged();
    }
}
