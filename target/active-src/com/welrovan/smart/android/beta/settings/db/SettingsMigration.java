package com.welrovan.smart.android.beta.settings.db;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class SettingsMigration
{
  /**
   * Copies every entry of sp into the AppSettingsBaseDB store named prefName. Each write is queued
   * asynchronously, so this returns before the copy lands. Sets become lists in their iteration
   * order. Other value types are skipped.
   */
  private static void migratePrefFile(Context context, SharedPreferences sp, String prefName){

    Map<String, ?> all = sp.getAll();
   AppSettingsBaseDB db = new AppSettingsBaseDB(context, prefName);
    for (Map.Entry<String, ?> entry : all.entrySet())
    {
      String key = entry.getKey();
      Object value = entry.getValue();

      if (value instanceof Boolean)
      {
        db.setBool(key, ((Boolean) value));
      }
      else if (value instanceof Integer)
      {
        db.setInt(key, ((Integer) value));
      }
      else if (value instanceof Long)
      {
        db.setLong(key, ((Long) value));
      }
      else if (value instanceof Float)
      {
        db.setFloat(key, ((Float) value));
      }
      else if (value instanceof String)
      {
        db.setString(key, ((String) value));
      }
      else if (value instanceof Double)
      {
        db.setDouble(key, ((Double) value));
      }
      else if (value instanceof Set)
      {
        @SuppressWarnings("unchecked")
        Set<String> set = (Set<String>) value;
        db.setStringList(key, new ArrayList<>(set));
      }

    }

  }

}
