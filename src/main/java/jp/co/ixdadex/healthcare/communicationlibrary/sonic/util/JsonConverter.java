/*
 * Turns a BigQueryRecord's field map into a JSONObject, converting each supported value type and
 * recursing into nested records. It also offers helpers to Base64-encode a string and to format an
 * insert endpoint from client, dataset and table ids. Any JSON error during conversion discards
 * the partial object and yields null.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.sonic.util;

import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Objects;

import jp.co.ixdadex.healthcare.communicationlibrary.sonic.bigquery.BigQueryClient;
import jp.co.ixdadex.healthcare.communicationlibrary.sonic.bigquery.BigQueryRecord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json変換用の便利メソッドを集約したクラスです。
 */
public class JsonConverter {

    public static final String TAG = BigQueryClient.class.getSimpleName();

    public static String encodeBase64(@NonNull String str) {
        // getBytes without a charset uses the platform default, and Base64.DEFAULT wraps long
        // output with line breaks and ends it with a newline.
        byte[] data = str.getBytes();
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    public static String buildBqInsertUrl(@NonNull String clientId, @NonNull String datasetId, @NonNull String tableId) {
        // The ids are inserted unescaped, so a slash inside one would add an extra path segment.
        return String.format("https://%s.firebaseapp.com/bqInsert/%s/%s", clientId, datasetId, tableId);
    }

    public static JSONObject toRequestJson(BigQueryRecord record) {
        String TAG_METHOD = "[getRequestJson] ";
        if (null == record) {
            Log.e(TAG, TAG_METHOD+ "invalid parameter : record");
            return null;
        }

        JSONObject context = new JSONObject();
        // Keys are copied as they are; the branches below only choose how the value is converted.
        for (Map.Entry<String, Object> entry : record.getFields().entrySet()) {
            try {
                Object value = entry.getValue();

                String key = entry.getKey();
                Objects.toString(value);

                if ((value instanceof String) || (value instanceof Long)) {
                    // String or Long
                    key = entry.getKey();
                } else if (value instanceof BigDecimal) {
                    // BigDecimal
                    key = entry.getKey();
                    // BigDecimal values are sent as their decimal string, so new
                    // BigDecimal("0.10") becomes "0.10" and keeps its scale.
                    value = String.valueOf(value);
                } else if ((value instanceof Double) || (value instanceof Boolean)) {
                    // Double or Boolean
                    key = entry.getKey();

                } else if (value instanceof int[]) {
                    // Primitive arrays are copied element by element into a JSONArray so the
                    // output holds a JSON list.
                    JSONArray array = new JSONArray();
                    for (final int v : (int[]) value) {
                        array.put(v);
                    }
                    value = array;
                    key = entry.getKey();

                } else if (value instanceof double[]) {
                    JSONArray array = new JSONArray();
                    // put(double) throws JSONException for NaN or infinity, which makes the whole
                    // method return null.
                    for (final double v : (double[]) value) {
                        array.put(v);
                    }
                    value = array;
                    key = entry.getKey();

                }else if (value instanceof BigDecimal[]) {
                    JSONArray array = new JSONArray();
                    for (final BigDecimal v : (BigDecimal[]) value) {
                        array.put(String.valueOf(v));
                    }
                    value = array;
                    key = entry.getKey();
                }else if (value instanceof String[]) {
                    JSONArray array = new JSONArray();
                    // Null elements become JSON nulls.
                    for (final String v : (String[]) entry.getValue()) {
                        array.put(v);
                    }
                    value = array;
                    key = entry.getKey();

                } else if (value instanceof boolean[]) {
                    JSONArray array = new JSONArray();
                    for (final boolean v : (boolean[]) value) {
                        array.put(v);
                    }
                    value = array;
                    key = entry.getKey();

                } else if (value instanceof BigQueryRecord) {
                    // A nested record that fails to convert returns null here, and put then
                    // removes the key instead of storing it.
                    value = toRequestJson((BigQueryRecord) value);
                    key = entry.getKey();

                } else if (value instanceof BigQueryRecord[]) {
                    JSONArray array = new JSONArray();
                    for (final BigQueryRecord v : (BigQueryRecord[]) entry.getValue()) {
                        // A failed element is appended as a JSON null, so the array keeps its
                        // length.
                        array.put(toRequestJson(v));
                    }
                    value = array;
                    key = entry.getKey();

                } else {
                    // value is null or of an unsupported type
                    continue;
                }

                // A Double value that is NaN or infinite is rejected here with JSONException, the
                // same as inside a double array.
                context.put(key, value);
            }
            catch (JSONException e) {
                e.printStackTrace();
                // The partial object is discarded; nothing already converted is returned.
                return null;
            }
        }
        context.toString();
        return context;
    }
}
