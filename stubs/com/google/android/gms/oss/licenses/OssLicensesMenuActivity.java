// Stand-in for Google Play services OSS licenses (play-services-oss-licenses): the licence list screen.
// The plugin that gathers the licence texts is not part of this build, so the list is empty; the title
// comes from the "title" extra, as in the library.
package com.google.android.gms.oss.licenses;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

public final class OssLicensesMenuActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        if (title != null) {
            setTitle(title);
        }
        setContentView(new ListView(this));
    }
}
