/*
 * Screen asking the user to allow external storage access. Its toolbar shows an up arrow that
 * closes it, and its button sends the user to the system settings to grant the permission. If a
 * permission request with this screen's code returns granted, the screen finishes.
 */
package jp.co.mivavio.piyolog;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

public class ExternalStoragePermitActivity extends BaseActivity {

    private Toolbar topBar;
    private Button permitButton;
    /**
     * Request code compared in onRequestPermissionsResult; results for other codes leave the
     * screen alone.
     */
    final private int requestCode = 2002;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_external_storage_permit);

        this.topBar = findViewById(R.id.top_bar);
        this.setSupportActionBar(this.topBar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.getSupportActionBar().setTitle(getString(R.string.activity_external_storage_permit_title));

        this.permitButton = findViewById(R.id.permit_button);
        this.permitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tries the application list in settings first. When no activity handles it, the
                // general settings screen is started as a new task; a failure of that second start
                // is not caught.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
                try {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException ex) {
                    Intent backupIntent = new Intent(Settings.ACTION_SETTINGS);
                    backupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(backupIntent);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow finishes the activity instead of navigating to a parent screen.
        if (id == android.R.id.home) { // Top Back Button
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == this.requestCode) {
            // Only a grant in the first result closes the screen; an empty result array keeps it
            // open.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                finish();
            }
        }
    }
}
