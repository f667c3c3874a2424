// Stand-in for the sound-link thermometer library's BigQuery upload: one record's fields by name.
package jp.co.ixdadex.healthcare.communicationlibrary.sonic.bigquery;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

public class BigQueryRecord {

    private final Map<String, Object> fields = new LinkedHashMap<>();

    public Map<String, Object> getFields() {
        return fields;
    }

    public void putBoolean(boolean value, String name) { fields.put(name, value); }
    public void putLong(long value, String name) { fields.put(name, value); }
    public void putDouble(double value, String name) { fields.put(name, value); }
    public void putDecimal(BigDecimal value, String name) { fields.put(name, value); }
    public void putString(String value, String name) { fields.put(name, value); }
    public void putCalendar(Calendar value, String name) { fields.put(name, value); }
    public void putRecord(BigQueryRecord value, String name) { fields.put(name, value); }
    public void putBooleanArray(boolean[] value, String name) { fields.put(name, value); }
    public void putIntArray(int[] value, String name) { fields.put(name, value); }
    public void putDoubleArray(double[] value, String name) { fields.put(name, value); }
    public void putDecimalArray(BigDecimal[] value, String name) { fields.put(name, value); }
    public void putStringArray(String[] value, String name) { fields.put(name, value); }
    public void putRecordArray(BigQueryRecord[] value, String name) { fields.put(name, value); }
}
