/*
 * Stores typed settings as strings tagged with a KeyType, keeping two copies: a private
 * SharedPreferences file and rows in UserPreferenceProvider. Writes go through putValue, which
 * runs on the IO executor, updates the local file and then inserts the same key, string value and
 * type name into the provider. Reads go through getValue, which queries the provider first and
 * uses the local file only when the query returns no cursor or, in the main process, throws a
 * SecurityException. The typed getters and setters convert to and from the string form: booleans
 * as "1" or "0", numbers via String.valueOf and parsing, lists joined with a separator.
 */
package com.welrovan.smart.android.beta.settings.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.welrovan.smart.android.beta.common.ExtensionKt;
import com.welrovan.smart.android.beta.theme.api.AppExecutors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppSettingsBaseDB
{
    /**
     * Used only when reading: getStringList turns the stored substitute into this before
     * splitting.
     */
    public static final String ARRAY_SEPARATOR = "%%%";
    /**
     * Written between list elements by setStringList.
     */
    protected static final String ARRAY_SEPARATOR_SUBSTITUTE = "§§§";

    protected final Context _context;
    protected final String _prefAppName;
    protected final SharedPreferences _prefApp;

    public AppSettingsBaseDB(final Context context)
    {
        this(context, "application_settings");
    }

    public AppSettingsBaseDB(final Context context, String prefAppName)
    {
        // The application context is kept, so an activity passed in is not retained.
        _context = context.getApplicationContext();

        if (TextUtils.isEmpty(prefAppName))
        {
            // A null or empty name falls back to the package's default preferences file, e.g.
            // "com.example_preferences".
            prefAppName = _context.getPackageName() + "_preferences";
        }

        _prefAppName = prefAppName;
        _prefApp = _context.getSharedPreferences(prefAppName, Context.MODE_PRIVATE);

    }

    private void putValue(String key, String value, UserPreferenceProvider.KeyType type){
      putValue(key,value,type,null);
    }
    private void putValue(String key, String value, UserPreferenceProvider.KeyType type, Runnable onComplete)
    {
        // Everything below runs on the IO thread, so the caller returns before either store is
        // updated.
        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            try
            {
                switch (type)
                {
                    case Bool:
                        // Bool values arrive as "1" or "0"; any other string is stored as false.
                        _prefApp.edit().putBoolean(key, value.equals("1")).apply();
                        break;
                    case Int:
                        // A non-numeric value throws here; the catch below logs it and neither
                        // store is written.
                        _prefApp.edit().putInt(key, Integer.parseInt(value)).apply();
                        break;
                    case Double:
                    case Float:
                        // Double values are narrowed to float in the local file, while the
                        // provider row below keeps the full string.
                        _prefApp.edit().putFloat(key, Float.parseFloat(value)).apply();
                        break;
                    case Long:
                        _prefApp.edit().putLong(key, Long.parseLong(value)).apply();
                        break;
                    case String:
                    case StringList:
                    default:
                        // StringList values arrive already joined into one string by
                        // setStringList.
                        _prefApp.edit().putString(key, value).apply();
                        break;
                }

                // Mirror the value into the shared preference provider
                ContentValues values = new ContentValues();
                values.put("pref_key", key);
                values.put("value", value);
                values.put("type", type.name());


                // The row carries the raw string and the KeyType name, which getValue later
                // compares against the expected type.
                Uri uri = _context.getContentResolver().insert(UserPreferenceProvider.userPreferenceURI(_context), values);

                if (uri == null)
                {
                    Log.e("TAG", "Error writing to DB ");
                }

            }
            catch (Exception e)
            {
                // Failures are only logged; the caller is not told.
                Log.e("TAG", "Error while put ", e);
            }


            // This sits outside the try, so onComplete is posted even when the write failed.
            if(onComplete != null){
                AppExecutors.INSTANCE.executeOnMainThread(onComplete);
            }
        });
    }

    /**
     * Returns defValue when the provider has no row for the key, when the row's type name differs
     * from expectedType, or after most errors. Example: a key written with setInt and read with
     * getString comes back as defValue.
     */
    public String getValue(String key, String defValue, UserPreferenceProvider.KeyType expectedType)
    {
        try
        {
            Cursor cursor = _context.getContentResolver().query(UserPreferenceProvider.userPreferenceURI(_context),
                    new String[]{"value", "type"}, "pref_key=?",
                    new String[]{key}, null);

            if (cursor == null)
            {
                // Provider unavailable: read the local preferences instead
                switch (expectedType)
                {
                    case Bool:
                        // The local file's default is parsed from defValue, so defValue must be in
                        // the string form of expectedType.
                        return _prefApp.getBoolean(key, defValue.equals("1")) ? "1" : "0";
                    case Int:
                        return String.valueOf(_prefApp.getInt(key, Integer.parseInt(defValue)));
                    case Double:
                    case Float:
                        return String.valueOf(_prefApp.getFloat(key, Float.parseFloat(defValue)));
                    case Long:
                        return String.valueOf(_prefApp.getLong(key, Long.parseLong(defValue)));
                    case String:
                    case StringList:
                    default:
                        return _prefApp.getString(key, defValue);
                }
            }
            else
            {
                try
                {
                    if (cursor.moveToFirst())
                    {
                        String value = cursor.getString(0);
                        String type = cursor.getString(1);

                        // A type mismatch falls through to the final return of defValue, without
                        // consulting the local file.
                        if (expectedType.name().equals(type))
                        {
                            return value;
                        }
                    }
                }
                finally
                {
                    // Runs on every path, including the early return above.
                    cursor.close();
                }
            }
        }
        catch (SecurityException e)
        {
            Log.e("TAG", "Error while get security " + key, e);
            // Only the main process falls back to the local file; other processes get defValue.
            if(ExtensionKt.isMainProcess(_context)){
                switch (expectedType)
                {
                    case Bool:
                        return _prefApp.getBoolean(key, defValue.equals("1")) ? "1" : "0";
                    case Int:
                        return String.valueOf(_prefApp.getInt(key, Integer.parseInt(defValue)));
                    case Double:
                    case Float:
                        return String.valueOf(_prefApp.getFloat(key, Float.parseFloat(defValue)));
                    case Long:
                        return String.valueOf(_prefApp.getLong(key, Long.parseLong(defValue)));
                    case String:
                    case StringList:
                    default:
                        return _prefApp.getString(key, defValue);
                }
            }
        }
        catch (Exception e)
        {
            Log.e("TAG", "Error while get  " + key, e);
            // Among other errors, only String reads of icon-pack keys fall back to the local file.
            if (expectedType == UserPreferenceProvider.KeyType.String && key.contains("pref_key__icon_pack"))
            {
                return _prefApp.getString(key, defValue);
            }
        }
        return defValue;
    }


    public String rstr(int stringKeyResourceId)
    {
        // Resolves a string resource id into the key text used by the int-keyed overloads.
        return _context.getString(stringKeyResourceId);
    }


    public boolean rbool(int boolResourceId)
    {
        // Supplies the defaults for the getBool overloads that take a boolean resource id.
        return _context.getResources().getBoolean(boolResourceId);
    }


    public int rcolor(int resColorId)
    {
        return ContextCompat.getColor(_context, resColorId);
    }


    public void setString(String key, String value)
    {
        putValue(key, value, UserPreferenceProvider.KeyType.String);
    }


    public void setString(int key, String value)
    {
        putValue(rstr(key), value, UserPreferenceProvider.KeyType.String);
    }


    public String getString(String key, String defaultValue)
    {
        return getValue(key, defaultValue, UserPreferenceProvider.KeyType.String);
    }


    public String getString(int key, String defaultValue)
    {
        return getValue(rstr(key), defaultValue, UserPreferenceProvider.KeyType.String);
    }


    public void setStringList(int key, List<String> list)
    {
        setStringList(rstr(key), list);
    }


    public void setStringList(String key, List<String> list)
    {
        // A null list and an empty list are both stored as "".
        if (list == null || list.isEmpty())
        {
            putValue(key, "", UserPreferenceProvider.KeyType.StringList);
        }
        else
        {
            // Each element is preceded by the substitute separator and the leading one is removed
            // afterwards: ["a","b"] becomes "§§§a§§§b" and then "a§§§b", while ["a"] becomes just
            // "a".
            StringBuilder accumulator = new StringBuilder();
            for (String s : list)
            {
                accumulator.append(ARRAY_SEPARATOR_SUBSTITUTE);
                accumulator.append(s);
            }
            String listString = accumulator.toString();
            listString = listString.replaceFirst(ARRAY_SEPARATOR_SUBSTITUTE, "");
            putValue(key, listString, UserPreferenceProvider.KeyType.StringList);
        }
    }


    public List<String> getStringList(String key)
    {
        String value = getValue(key, "", UserPreferenceProvider.KeyType.StringList);

        if (value == null || value.isEmpty())
        {
            return new ArrayList<>();
        }
        else
        {
            // "a§§§b" becomes "a%%%b", which the split below turns into ["a","b"].
            value = value.replaceAll(ARRAY_SEPARATOR_SUBSTITUTE, ARRAY_SEPARATOR);
            // A value of just the separator, including a stored "§§§", yields an empty list.
            if (value.equals(ARRAY_SEPARATOR))
            {
                return new ArrayList<>();
            }

            // String.split drops trailing empty strings, so ["a",""] saved as "a§§§" reads back as
            // ["a"]. The result is copied into an ArrayList so callers can modify it.
            return new ArrayList<>(Arrays.asList(value.split(ARRAY_SEPARATOR)));
        }
    }


    public void setInt(int key, int value)
    {
        putValue(rstr(key), String.valueOf(value), UserPreferenceProvider.KeyType.Int);
    }


    public void setInt(String key, int value)
    {
        putValue(key, String.valueOf(value), UserPreferenceProvider.KeyType.Int);
    }


    public void setInt(String key, int value, Runnable onComplete)
    {
        putValue(key, String.valueOf(value), UserPreferenceProvider.KeyType.Int,onComplete);
    }


    public int getInt(String key, int defaultValue)
    {
        // The parsed string is either the stored value or defaultValue in string form.
        return Integer.parseInt(getValue(key, String.valueOf(defaultValue), UserPreferenceProvider.KeyType.Int));
    }


    public int getInt(int key, int defaultValue)
    {
        return Integer.parseInt(getValue(rstr(key), String.valueOf(defaultValue), UserPreferenceProvider.KeyType.Int));
    }


    public void setLong(String key, long value)
    {
        putValue(key, String.valueOf(value), UserPreferenceProvider.KeyType.Long);
    }


    public long getLong(String key, long defaultValue)
    {
        return Long.parseLong(getValue(key, String.valueOf(defaultValue), UserPreferenceProvider.KeyType.Long));
    }


    public void setLong(int key, long value)
    {
        putValue(rstr(key), String.valueOf(value), UserPreferenceProvider.KeyType.Long);
    }


    public long getLong(int key, long defaultValue)
    {
        return Long.parseLong(getValue(rstr(key), String.valueOf(defaultValue), UserPreferenceProvider.KeyType.Long));
    }


    public void setFloat(String key, float value)
    {
        putValue(key, String.valueOf(value), UserPreferenceProvider.KeyType.Float);
    }


    public float getFloat(String key, float defaultValue)
    {
        return Float.parseFloat(getValue(key, String.valueOf(defaultValue), UserPreferenceProvider.KeyType.Float));
    }


    public void setDouble(String key, double value)
    {
        putValue(key, String.valueOf(value), UserPreferenceProvider.KeyType.Double);
    }


    public double getDouble(String key, double defaultValue)
    {
        // When the read falls back to the local file, the value was saved as float, so the result
        // can differ from the written double in the last digits.
        return Double.parseDouble(getValue(key, String.valueOf(defaultValue), UserPreferenceProvider.KeyType.Double));

    }


    public void setBool(String key, boolean value)
    {
        // getBool treats any value other than "1" as false.
        putValue(key, value ? "1" : "0", UserPreferenceProvider.KeyType.Bool);
    }


    public boolean getBool(String key, boolean defaultValue)
    {
        return "1".equals(getValue(key, defaultValue ? "1" : "0", UserPreferenceProvider.KeyType.Bool));
    }


    public void setBool(int key, boolean value)
    {
        putValue(rstr(key), value ? "1" : "0", UserPreferenceProvider.KeyType.Bool);
    }


    public boolean getBool(int key, boolean defaultValue)
    {
        return "1".equals(getValue(rstr(key), defaultValue ? "1" : "0", UserPreferenceProvider.KeyType.Bool));
    }

    public boolean getBool(int key, int defaultValue)
    {
        // The default comes from a boolean resource id, not a literal.
        return "1".equals(
                getValue(rstr(key), rbool(defaultValue) ? "1" : "0", UserPreferenceProvider.KeyType.Bool));
    }

    public boolean getBool(String key, int defaultValue)
    {
        return "1".equals(getValue(key, rbool(defaultValue) ? "1" : "0", UserPreferenceProvider.KeyType.Bool));
    }


}
