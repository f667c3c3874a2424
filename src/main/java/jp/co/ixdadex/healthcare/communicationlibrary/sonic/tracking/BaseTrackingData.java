/*
 * Builds a BigQueryRecord from an object's public fields by reflection, choosing the put call from
 * each field's declared type. Booleans, ints, longs, doubles, BigDecimal, String and Calendar go
 * into typed columns. Arrays of the supported element types use the matching array put. Any other
 * type is treated as nested data whose public toBQRecord method is called reflectively, so nested
 * objects and arrays of them become sub-records. Null references are left out, and an exception
 * while handling one field drops only that field.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.sonic.tracking;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Calendar;

import jp.co.ixdadex.healthcare.communicationlibrary.sonic.bigquery.BigQueryRecord;

/**
 * BigQueryへアップロードするための情報(BigQueryRecord)を持つ基底クラス。 <br>
 * A base class which have information to upload to BigQuery (BigQueryRecord).
 */
public class BaseTrackingData {

	/**
	 * BigQueryへアップロードするための情報(BigQueryRecord)へ変換する。 <br>
	 * Convert to BigQueryRecord. <br>
	 * 
	 * @return 変換後のBigQueryRecord <br> The BigQueryRecord of the conversion target.
	 */
	public BigQueryRecord toBQRecord() {
		BigQueryRecord record = new BigQueryRecord();
		// getFields yields only public fields, inherited ones included, in no guaranteed order;
		// non-public fields never reach the record.
		for (Field field : getClass().getFields()) {

			if (field.isSynthetic()) {
				continue;
			}
			String name = field.getName();
			Class<?> clazz = field.getType();

			try {
				if (clazz.isArray()) {
					Class<?> cls2 = clazz.getComponentType();
					// A null array adds nothing, so the column is absent rather than written as an
					// empty array.
					Object obj = field.get(this);

					if (obj != null) {
						if (cls2.equals(boolean.class)) {
							record.putBooleanArray((boolean[])obj, name);
						}
						else if (cls2.equals(int.class)) {
							record.putIntArray((int[])obj, name);
						}
						// TODO: 余裕あれば、floatサポート
						else if (cls2.equals(double.class)) {
							record.putDoubleArray((double[])obj, name);
						}
						// NOTE: 余裕あれば、floatサポート
						else if (cls2.equals(BigDecimal.class)) {
							record.putDecimalArray((BigDecimal[])obj, name);
						}
						else if (cls2.equals(String.class)) {
							record.putStringArray((String[])obj, name);
						}
						else {
							// 配列のため、BaseTrackingDataを継承しているはず
							Method method = cls2.getMethod("toBQRecord");

							// Each element is converted through the same toBQRecord; a null
							// element makes invoke throw, and the catch below then drops the whole
							// array field, not just that element.
							int length = Array.getLength(obj);
							BigQueryRecord[] subRecords = new BigQueryRecord[length];
							for (int i = 0; i < length; i++) {
								subRecords[i] = (BigQueryRecord)method.invoke(Array.get(obj, i));
							}
							record.putRecordArray(subRecords, name);
						}
					}
				}
				else {
					if (clazz.equals(boolean.class)) {
						record.putBoolean(field.getBoolean(this), name);
					}
					else if (clazz.equals(int.class)) {
						// Widened to long, so int and long fields land in the same column type;
						// for example, 7 is written as 7L.
						record.putLong((long)field.getInt(this), name);
					}
					// NOTE: long の対応
					else if (clazz.equals(long.class)) {
						record.putLong(field.getLong(this), name);
					}
					// TODO: 余裕あれば、floatサポート
					else if (clazz.equals(double.class)) {
						record.putDouble(field.getDouble(this), name);
					}
					else {
						// Only reference types reach this read, so null can be checked here. A
						// float field also arrives here boxed, fails the toBQRecord lookup on
						// float.class and is skipped by the catch.
						Object object = field.get(this);
						if (object != null) {
							if (clazz.equals(BigDecimal.class)) {
								record.putDecimal((BigDecimal)object, name);
							}
							else if (clazz.equals(String.class)) {
								record.putString((String)object, name);
							}
							else if (clazz.equals(Calendar.class)) {
								record.putCalendar((Calendar)object, name);
							}
							else {
								// The type must expose a public no-argument toBQRecord; otherwise
								// NoSuchMethodException is caught and the field is omitted.
								Method method = clazz.getMethod("toBQRecord");
								record.putRecord((BigQueryRecord)method.invoke(object), name);
							}
						}
					}
				}
			}
			catch (Exception e) {
				// TODO: 例外時の握りつぶし検討
			}

		}
		// Holds every field that converted without an exception.
		return record;
	}
}
