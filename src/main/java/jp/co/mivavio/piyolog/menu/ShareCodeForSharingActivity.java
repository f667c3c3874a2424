/*
 * Share-code screen in SHARE mode: it sets the type and the sharing layout before the base
 * onCreate reads them, and supplies the sharing title.
 */
package jp.co.mivavio.piyolog.menu;

import android.os.Bundle;

import app.image.SyncApiClient;

import jp.co.mivavio.piyolog.R;

public class ShareCodeForSharingActivity extends ShareCodeActivity {

    @Override
    protected void updateTitle() {
        getSupportActionBar().setTitle(R.string.activity_share_code_title_for_sharing);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both assignments must come before super.onCreate, which reads them.
        _shareType = SyncApiClient.ShareCodeType.SHARE;
        _layoutResId = R.layout.activity_share_code_for_sharing;
        super.onCreate(savedInstanceState);
    }
}
