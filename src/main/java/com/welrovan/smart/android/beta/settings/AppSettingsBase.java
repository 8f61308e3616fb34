/*
 * Wraps Android SharedPreferences with typed getters and setters keyed either by a string resource
 * id, resolved through rstr, or by a raw name. Every accessor takes optional trailing
 * SharedPreferences and uses only the first one, falling back to the file opened in the
 * constructor. String and int arrays are flattened into one string joined by ARRAY_SEPARATOR, and
 * doubles are kept as their raw long bits, so the setter and getter for a key must use the same
 * encoding. Most setters hand the edit to AppExecutors.INSTANCE.executeOnIoThread; setString with
 * two resource ids and setFloat with a resource id call apply on the calling thread instead.
 */
package com.welrovan.smart.android.beta.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.welrovan.smart.android.beta.theme.api.AppExecutors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppSettingsBase {

	/**
	 * Joins stored array elements; String.split and replaceFirst read it as a regular expression,
	 * which matches it literally because percent signs have no regex meaning.
	 */
	protected static final String	ARRAY_SEPARATOR			= "%%%";
	protected static final String	ARRAY_SEPARATOR_SUBSTITUTE = "§§§"; // This string should not occur in any of the "string array" contents
	/**
	 * Holds the application context rather than the one passed in, so this object does not keep an
	 * Activity alive.
	 */
	protected final Context			_context;
	protected final String			_prefAppName;
	protected final SharedPreferences _prefApp;

	public AppSettingsBase(Context context) {
		this(context, "application_settings");
	}

	public AppSettingsBase(Context context, String prefAppName) {
		_context = context.getApplicationContext();
		// A null or empty name selects the file named after the package with "_preferences"
		// appended; the one-argument constructor passes "application_settings" instead.
		_prefAppName = TextUtils.isEmpty(prefAppName) ? _context.getPackageName() + "_preferences" : prefAppName;
		// MODE_PRIVATE limits the file to this app's user id.
		_prefApp = _context.getSharedPreferences(_prefAppName, Context.MODE_PRIVATE);
	}

	public Context getContext() {
		return _context;
	}

	/**
	 * Compares a key, such as one handed to a change listener, with the string resource; a null
	 * key throws NullPointerException.
	 */
	public boolean isKeyEqual(String key, int keyResId) {
		return key.equals(rstr(keyResId));
	}

	public void resetSettings() {
		resetSettings(_prefApp);
	}

	public void resetSettings(SharedPreferences pref) {
		// commit writes synchronously and its success flag is dropped; every key in the given file
		// is removed, not only those written through this class.
		pref.edit().clear().commit();
	}

	public boolean isPrefSet(int nameResId) {
		return isPrefSet(_prefApp, nameResId);
	}

	public boolean isPrefSet(SharedPreferences pref, int nameResId) {
		// True whenever the key exists, even if its stored value equals the default a getter would
		// use.
		return pref.contains(rstr(nameResId));
	}

	public void registerPreferenceChangedListener(
			SharedPreferences.OnSharedPreferenceChangeListener listener) {
		registerPreferenceChangedListener(_prefApp, listener);
	}

	public void registerPreferenceChangedListener(SharedPreferences sharedPrefs,
			SharedPreferences.OnSharedPreferenceChangeListener listener) {
		// SharedPreferences keeps listeners only weakly reachable, so the caller must hold its own
		// reference or callbacks can stop after garbage collection.
		sharedPrefs.registerOnSharedPreferenceChangeListener(listener);
	}

	public void unregisterPreferenceChangedListener(
			SharedPreferences.OnSharedPreferenceChangeListener listener) {
		unregisterPreferenceChangedListener(_prefApp, listener);
	}

	public void unregisterPreferenceChangedListener(SharedPreferences sharedPrefs,
			SharedPreferences.OnSharedPreferenceChangeListener listener) {
		sharedPrefs.unregisterOnSharedPreferenceChangeListener(listener);
	}

	public SharedPreferences getDefaultPreferences() {
		return _prefApp;
	}

	public SharedPreferences.Editor getDefaultPreferencesEditor() {
		return _prefApp.edit();
	}

	public String getDefaultPreferencesName() {
		return _prefAppName;
	}

	private SharedPreferences getPrefOrDefault(SharedPreferences... sharedPrefs) {
		// Only the first element is used and further ones are ignored; a null or empty varargs
		// array falls back to _prefApp.
		return (null != sharedPrefs && sharedPrefs.length > 0) ? sharedPrefs[0] : _prefApp;
	}

	public String rstr(int resId) {
		// Throws Resources.NotFoundException for an unknown id, and so does every resource-keyed
		// accessor that calls it.
		return _context.getString(resId);
	}

	public boolean rbool(int resId) {
		return _context.getResources().getBoolean(resId);
	}

	public int rcolor(int resId) {
		return ContextCompat.getColor(_context, resId);
	}

	// setter/getter for String
	public void setString(int nameResId, String value, SharedPreferences... sharedPrefs) {
		// The key is resolved and the edit made inside the task given to the executor, so nothing
		// here orders the write before a get issued right after this returns.
		AppExecutors.INSTANCE.executeOnIoThread(() -> getPrefOrDefault(sharedPrefs).edit().putString(rstr(nameResId), value).apply());
	}

	public void setString(String name, String value, SharedPreferences... sharedPrefs) {
		AppExecutors.INSTANCE.executeOnIoThread(() -> getPrefOrDefault(sharedPrefs).edit().putString(name, value).apply());
	}

	public void setString(int nameResId, int valueResId, SharedPreferences... sharedPrefs) {
		// Unlike the other setString overloads, this resolves both ids and calls apply directly on
		// the calling thread.
		getPrefOrDefault(sharedPrefs).edit().putString(rstr(nameResId), rstr(valueResId)).apply();
	}

	public String getString(String name, int defaultResId, SharedPreferences... sharedPrefs) {
		// rstr(defaultResId) is evaluated before the lookup, so a bad default id throws even when
		// the name is stored.
		return getPrefOrDefault(sharedPrefs).getString(name, rstr(defaultResId));
	}

	public String getString(int nameResId, String defaultStr, SharedPreferences... sharedPrefs) {
		return getPrefOrDefault(sharedPrefs).getString(rstr(nameResId), defaultStr);
	}

	public String getString(int nameResId, int defaultResId, SharedPreferences... sharedPrefs) {
		return getPrefOrDefault(sharedPrefs).getString(rstr(nameResId), rstr(defaultResId));
	}

	public String getString(String name, String defaultStr, SharedPreferences... sharedPrefs) {
		return getPrefOrDefault(sharedPrefs).getString(name, defaultStr);
	}

	public String getString(int nameResId, String defaultStr, int defaultResId,
			SharedPreferences... sharedPrefs) {
		return getPrefOrDefault(sharedPrefs).getString(rstr(nameResId), rstr(defaultResId));
	}

	// setter/getter for String[]
	public void setStringArray(int nameResId, Object[] values,
							   SharedPreferences... sharedPrefs) {
		setStringArray(rstr(nameResId), values, getPrefOrDefault(sharedPrefs));
	}

	public void setStringArray(String name, Object[] values,
							   SharedPreferences... sharedPrefs) {
		setStringArray(name, values, getPrefOrDefault(sharedPrefs));
	}

	/**
	 * Example: values {"a", "b%%%c"} builds "%%%a%%%b§§§c", and replaceFirst drops the leading
	 * separator to store "a%%%b§§§c". A null element throws NullPointerException from toString,
	 * and an empty values array stores "".
	 */
	private void setStringArray(String name, Object[] values, SharedPreferences pref) {
		StringBuilder sb = new StringBuilder();

		for (Object obj : values) {
			sb.append(ARRAY_SEPARATOR).append(obj.toString()
					.replace(ARRAY_SEPARATOR, ARRAY_SEPARATOR_SUBSTITUTE));
		}

		// Passing pref as the varargs makes setString write to it; the store then goes through the
		// executor like any String-keyed string write.
		setString(name, sb.toString().replaceFirst(ARRAY_SEPARATOR, ""), pref);
	}

	public String[] getStringArray(int nameResId,
			SharedPreferences... sharedPrefs) {
		return getStringArray(rstr(nameResId), getPrefOrDefault(sharedPrefs));
	}

	private String[] getStringArray(String name, SharedPreferences... sharedPrefs) {
		// A missing key reads as the bare separator, and an empty list is stored as "": both
		// become an empty array below.
		String str = getPrefOrDefault(sharedPrefs).getString(name, ARRAY_SEPARATOR);
		// Reading "a%%%b§§§c" splits into "a" and "b§§§c". String.split drops trailing empty
		// pieces, so {"a", ""} stored as "a%%%" reads back as {"a"}.
		String[] values = str.isEmpty() || str.equals(ARRAY_SEPARATOR) ? new String[0] : str.split(ARRAY_SEPARATOR);
		// Substitutes turn back into separators only inside each element, after the split.
		for (int i = 0; i < values.length; i++) {
			values[i] = values[i].replace(ARRAY_SEPARATOR_SUBSTITUTE, ARRAY_SEPARATOR);
		}
		return values;
	}

	public void setStringList(int nameResId, List<String> values,
							  SharedPreferences... sharedPrefs) {
		// Lists reuse the array encoding, so a list written here reads back through getStringArray
		// or getStringList under the same key.
		setStringArray(rstr(nameResId),
				values.toArray(new String[values.size()]), sharedPrefs);
	}

	public void setStringList(String name, List<String> values,
							  SharedPreferences... sharedPrefs) {
		setStringArray(name, values.toArray(new String[values.size()]), sharedPrefs);
	}

	public ArrayList<String> getStringList(int nameResId, SharedPreferences... sharedPrefs) {
		// Arrays.asList returns a fixed-size view, so it is copied into an ArrayList the caller
		// can grow.
		return new ArrayList<>(Arrays.asList(getStringArray(
				rstr(nameResId), getPrefOrDefault(sharedPrefs))));
	}

	public ArrayList<String> getStringList(String name, SharedPreferences... sharedPrefs) {
		return new ArrayList<>(Arrays.asList(getStringArray(name, getPrefOrDefault(sharedPrefs))));
	}

	// setter/getter for int
	public void setInt(int nameResId, int value, SharedPreferences... sharedPrefs) {
		AppExecutors.INSTANCE.executeOnIoThread(() -> getPrefOrDefault(sharedPrefs).edit().putInt(rstr(nameResId), value).apply());
	}

	public void setInt(String name, int value, SharedPreferences... sharedPrefs) {
		AppExecutors.INSTANCE.executeOnIoThread(() -> getPrefOrDefault(sharedPrefs).edit().putInt(name, value).apply());
	}

	public int getInt(int nameResId, int defaultValue, SharedPreferences... sharedPrefs) {
		return getPrefOrDefault(sharedPrefs).getInt(rstr(nameResId), defaultValue);
	}

	public int getInt(String name, int defaultValue, SharedPreferences... sharedPrefs) {
		return getPrefOrDefault(sharedPrefs).getInt(name, defaultValue);
	}

	public int getIntOfStringPref(int nameResId, int defaultValue, SharedPreferences... sharedPrefs) {
		return getIntOfStringPref(rstr(nameResId), defaultValue,
				getPrefOrDefault(sharedPrefs));
	}

	public int getIntOfStringPref(String name, int defaultValue,
			SharedPreferences... sharedPrefs) {
		// The value is kept as text: "42" gives 42, and a missing key parses
		// Integer.toString(defaultValue) back to defaultValue. Non-numeric text throws
		// NumberFormatException, and a key written with putInt makes getString throw
		// ClassCastException.
		return Integer.valueOf(getString(name, Integer.toString(defaultValue),
				getPrefOrDefault(sharedPrefs)));
	}

	// setter/getter for int[]
	public void setIntArray(int nameResId, Object[] values, SharedPreferences... sharedPrefs) {
		setIntArray(rstr(nameResId), values, getPrefOrDefault(sharedPrefs));
	}

	public void setIntArray(String name, Object[] values, SharedPreferences... sharedPrefs) {
		setIntArray(name, values, getPrefOrDefault(sharedPrefs));
	}

	/**
	 * Elements are joined through toString; {3, 7} is stored as "3%%%7".
	 */
	private void setIntArray(String name, Object[] values, SharedPreferences pref) {
		StringBuilder sb = new StringBuilder();

		for (Object obj : values) {
			sb.append(ARRAY_SEPARATOR).append(obj.toString());
		}

		setString(name, sb.toString().replaceFirst(ARRAY_SEPARATOR, ""), pref);
	}

	public Integer[] getIntArray(int nameResId, SharedPreferences... sharedPrefs) {
		return getIntArray(rstr(nameResId), getPrefOrDefault(sharedPrefs));
	}

	private Integer[] getIntArray(String name, SharedPreferences... sharedPrefs) {
		// A missing key reads as the bare separator, and an empty list is stored as "": both give
		// an empty array.
		String str = getPrefOrDefault(sharedPrefs).getString(name, ARRAY_SEPARATOR);

		if (str.isEmpty() || str.equals(ARRAY_SEPARATOR)) {
			return new Integer[0];
		}

		String[] strings = str.split(ARRAY_SEPARATOR);
		int size = strings.length;
		Integer[] array = new Integer[size];

		for (int i = 0; i < size; i++) {
			// Each piece must parse as an int or NumberFormatException is thrown, so the key must
			// hold only what setIntArray wrote.
			array[i] = Integer.parseInt(strings[i]);
		}

		return array;
	}

	public void setIntList(int nameResId, List<Integer> values, SharedPreferences... sharedPrefs) {
		setIntArray(rstr(nameResId),
				values.toArray(new Integer[values.size()]), sharedPrefs);
	}

	public void setIntList(String name, List<Integer> values, SharedPreferences... sharedPrefs) {
		setIntArray(name, values.toArray(new Integer[values.size()]), sharedPrefs);
	}

	public ArrayList<Integer> getIntList(int nameResId, SharedPreferences... sharedPrefs) {
		return new ArrayList<>(Arrays.asList(getIntArray(rstr(nameResId),
				getPrefOrDefault(sharedPrefs))));
	}

	public ArrayList<Integer> getIntList(String name, SharedPreferences... sharedPrefs) {
		return new ArrayList<>(Arrays.asList(getIntArray(name, getPrefOrDefault(sharedPrefs))));
	}

	// setter/getter for long
	public void setLong(int nameResId, long value, SharedPreferences... sharedPrefs) {
		AppExecutors.INSTANCE.executeOnIoThread(() -> getPrefOrDefault(sharedPrefs).edit().putLong(rstr(nameResId), value).apply());
	}

	public void setLong(String name, long value, SharedPreferences... sharedPrefs) {
		AppExecutors.INSTANCE.executeOnIoThread(() -> getPrefOrDefault(sharedPrefs).edit().putLong(name, value).apply());
	}

	public long getLong(int nameResId, long defaultValue, SharedPreferences... sharedPrefs) {
		return getPrefOrDefault(sharedPrefs).getLong(rstr(nameResId), defaultValue);
	}

	public long getLong(String name, long defaultValue, SharedPreferences... sharedPrefs) {
		return getPrefOrDefault(sharedPrefs).getLong(name, defaultValue);
	}

	// setter/getter for float
	public void setFloat(int nameResId, float value, SharedPreferences... sharedPrefs) {
		// Writes on the calling thread, while the String-keyed setFloat below goes through the
		// executor.
		getPrefOrDefault(sharedPrefs).edit().putFloat(rstr(nameResId), value).apply();
	}

	public void setFloat(String name, float value, SharedPreferences... sharedPrefs) {
		AppExecutors.INSTANCE.executeOnIoThread(() -> getPrefOrDefault(sharedPrefs).edit().putFloat(name, value).apply());
	}

	public float getFloat(int nameResId, float defaultValue, SharedPreferences... sharedPrefs) {
		return getPrefOrDefault(sharedPrefs).getFloat(rstr(nameResId), defaultValue);
	}

	public float getFloat(String name, float defaultValue, SharedPreferences... sharedPrefs) {
		return getPrefOrDefault(sharedPrefs).getFloat(name, defaultValue);
	}

	// setter/getter for double, stored as the raw long bits
	public void setDouble(int nameResId, double value, SharedPreferences... sharedPrefs) {
		// Raw bits keep the exact double, NaN payloads included, in a long slot; read it back only
		// with getDouble.
		setLong(rstr(nameResId), Double.doubleToRawLongBits(value), sharedPrefs);
	}

	public void setDouble(String name, double value, SharedPreferences... sharedPrefs) {
		setLong(name, Double.doubleToRawLongBits(value), sharedPrefs);
	}

	public double getDouble(int nameResId, double defaultValue, SharedPreferences... sharedPrefs) {
		return getDouble(rstr(nameResId), defaultValue,
				getPrefOrDefault(sharedPrefs));
	}

	public double getDouble(String name, double defaultValue, SharedPreferences... sharedPrefs) {
		// The default is encoded the same way so a missing key decodes back to it: defaultValue
		// 1.5 becomes its bit pattern, getLong returns those bits, and longBitsToDouble gives 1.5
		// again.
		return Double.longBitsToDouble(getLong(name, Double.doubleToRawLongBits(defaultValue),
				getPrefOrDefault(sharedPrefs)));
	}

	// setter/getter for bool
	public void setBool(int nameResId, boolean value,
			SharedPreferences... sharedPrefs) {
		AppExecutors.INSTANCE.executeOnIoThread(() -> getPrefOrDefault(sharedPrefs).edit().putBoolean(rstr(nameResId), value).apply());

	}

	public void setBool(String name, boolean value,
			SharedPreferences... sharedPrefs) {
		AppExecutors.INSTANCE.executeOnIoThread(() -> getPrefOrDefault(sharedPrefs).edit().putBoolean(name, value).apply());
	}

	public boolean getBool(int nameResId, boolean defaultValue, SharedPreferences... sharedPrefs) {
		return getPrefOrDefault(sharedPrefs).getBoolean(rstr(nameResId), defaultValue);
	}

	public boolean getBool(String name, boolean defaultValue, SharedPreferences... sharedPrefs) {
		return getPrefOrDefault(sharedPrefs).getBoolean(name, defaultValue);
	}

	public boolean getBool(String name, int defaultResId, SharedPreferences... sharedPrefs) {
		// The default comes from a boolean resource and is read on every call, even when the key
		// is stored.
		return getPrefOrDefault(sharedPrefs).getBoolean(name, rbool(defaultResId));
	}

	// setter/getter for color
	public int getColor(String name, int defaultResId, SharedPreferences... sharedPrefs) {
		// Colors are plain ints, written with setInt; the default is resolved from a color
		// resource through ContextCompat.getColor.
		return getPrefOrDefault(sharedPrefs).getInt(name, rcolor(defaultResId));
	}

	public int getColor(int nameResId, int defaultResId, SharedPreferences... sharedPrefs) {
		return getPrefOrDefault(sharedPrefs).getInt(rstr(nameResId), rcolor(defaultResId));
	}
}
