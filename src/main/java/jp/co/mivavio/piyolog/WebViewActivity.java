/*
 * Shows a web page whose URL and toolbar title arrive as the intent extras "url" and "title", with
 * caching off so each load goes to the network. The toolbar is installed as the action bar with an
 * up arrow, and that arrow finishes the activity.
 */
package jp.co.mivavio.piyolog;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

/**
 * WebViewActivity
 */
public class WebViewActivity extends BaseActivity {

    //region メンバ

    /** WebView */
    private WebView webView;

    /** ツールバー */
    private Toolbar toolbar;

    //endregion

    //region 初期化

    /**
     * onCreate
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // XMLとViewの関連付け
        super.onCreate(savedInstanceState);
        // The layout must be set before web_view and top_bar are looked up below.
        setContentView(R.layout.activity_web_view);

        // webViewの初期化
        webView = findViewById(R.id.web_view);

        // キャッシュを使用しない
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // インテントを取得してURL読み込み
        final Intent intent = getIntent();
        // The URL is passed to loadUrl unchanged; the title is only shown in the action bar.
        final String url = intent.getStringExtra("url");
        final String title = intent.getStringExtra("title");

        // ツールバーの設定
        toolbar = findViewById(R.id.top_bar);
        // getSupportActionBar only returns this toolbar once it has been installed here, which is
        // why this call comes first.
        setSupportActionBar(toolbar);

        // ActionBarの設定
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(title);

        // URLからコンテンツの読み込み
        webView.loadUrl(url);
    }

    //endregion

    /**
     * オプションが選択されたとき
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Only the up arrow is handled here; every other item goes to the default handling below.
        switch (item.getItemId()) {
            // Back
            case android.R.id.home:
                // Finishing the activity returns to the screen that started it.
                finish();
                return true;
            default:
                break;
        }

        // 戻り値はデフォルトの処理に任せる
        return super.onOptionsItemSelected(item);
    }

}
