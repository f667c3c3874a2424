/*
 * Lets the user choose metric or imperial units for length, weight, capacity and temperature.
 * onCreate checks one radio button of each pair from Localizer's current units. The done item
 * calls saveUnitSettings, which stores each choice in SharedPreferences, reapplies units through
 * Localizer from the baby profile, then uploads preferences; up/home finishes without saving.
 */
package jp.co.mivavio.piyolog.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RadioButton;

import androidx.appcompat.widget.Toolbar;

import app.common.CloudPreferences;
import app.common.Localizer;
import app.model.BabyProfile;
import app.model.DataManager;

import jp.co.mivavio.piyolog.BaseActivity;
import jp.co.mivavio.piyolog.R;

public class UnitSystemActivity extends BaseActivity {

    private Toolbar toolbar;

    /**
     * The buttons form four metric/imperial pairs. Saving reads only the metric button of each
     * pair, so any pair whose metric button is unchecked is stored as the other unit.
     */
    private RadioButton cmRadioButton;
    private RadioButton inchRadioButton;
    private RadioButton kgRadioButton;
    private RadioButton lbsRadioButton;
    private RadioButton mlRadioButton;
    private RadioButton ozRadioButton;
    private RadioButton celsiusRadioButton;
    private RadioButton fahrenheitRadioButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unit_system);

        toolbar = findViewById(R.id.top_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.activity_unit_system_title);

        // After binding, each pair gets one button checked: the metric one when Localizer's unit
        // equals CM, KG, ML or CELCIUS, otherwise its counterpart. So a non-metric value always
        // shows as the imperial button.
        cmRadioButton = findViewById(R.id.cm_radio_button);
        inchRadioButton = findViewById(R.id.inch_radio_button);
        kgRadioButton = findViewById(R.id.kg_radio_button);
        lbsRadioButton = findViewById(R.id.lbs_radio_button);
        mlRadioButton = findViewById(R.id.ml_radio_button);
        ozRadioButton = findViewById(R.id.oz_radio_button);
        celsiusRadioButton = findViewById(R.id.celsius_radio_button);
        fahrenheitRadioButton = findViewById(R.id.fahrenheit_radio_button);

        (Localizer.getInstance().lengthUnit == Localizer.LengthUnit.CM ? cmRadioButton : inchRadioButton).setChecked(true);
        (Localizer.getInstance().weightUnit == Localizer.WeightUnit.KG ? kgRadioButton : lbsRadioButton).setChecked(true);
        (Localizer.getInstance().capacityUnit == Localizer.CapacityUnit.ML ? mlRadioButton : ozRadioButton).setChecked(true);
        (Localizer.getInstance().temperatureUnit == Localizer.TemperatureUnit.CELCIUS ? celsiusRadioButton : fahrenheitRadioButton).setChecked(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        if (id == R.id.action_done) {
            saveUnitSettings();
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores 1 for a checked metric button and 2 otherwise. For example, cm, kg, oz and Fahrenheit
     * checked give length 1, weight 1, capacity 2, temperature 2.
     */
    private void saveUnitSettings() {
        SharedPreferences prefs = getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        int lengthUnit = cmRadioButton.isChecked() ? 1 : 2;
        int weightUnit = kgRadioButton.isChecked() ? 1 : 2;
        int capacityUnit = mlRadioButton.isChecked() ? 1 : 2;
        int temperatureUnit = celsiusRadioButton.isChecked() ? 1 : 2;
        e.putInt("unit_system_length", lengthUnit);
        e.putInt("unit_system_weight", weightUnit);
        e.putInt("unit_system_capacity", capacityUnit);
        e.putInt("unit_system_temperature", temperatureUnit);
        e.apply();
        // Localizer is updated from the profile's unit value, not from the radio buttons directly,
        // after apply() has already put the new ints in memory. Cloud upload runs last with the
        // application context.
        BabyProfile profile = DataManager.getInstance().getBabyProfile();
        Localizer.getInstance().applyUnitSystem(profile.getUnit());
        CloudPreferences.upload(getApplicationContext());
    }
}
