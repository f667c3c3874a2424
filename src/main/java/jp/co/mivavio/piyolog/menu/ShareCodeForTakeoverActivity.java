/*
 * Share-code screen in TAKEOVER mode: it sets the type and the takeover layout before the base
 * onCreate reads them, and supplies the takeover title.
 */
package jp.co.mivavio.piyolog.menu;

import android.os.Bundle;

import app.image.SyncApiClient;

import jp.co.mivavio.piyolog.R;

public class ShareCodeForTakeoverActivity extends ShareCodeActivity {

    @Override
    protected void updateTitle() {
        getSupportActionBar().setTitle(R.string.activity_share_code_title_for_takeover);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both assignments must come before super.onCreate, which reads them.
        _shareType = SyncApiClient.ShareCodeType.TAKEOVER;
        _layoutResId = R.layout.activity_share_code_for_takeover;
        super.onCreate(savedInstanceState);
    }
}
