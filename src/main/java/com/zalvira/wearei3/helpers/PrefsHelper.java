/*
 * Wraps the app's default SharedPreferences in static typed getters and putters, and also saves
 * and loads bitmaps as PNG files under external storage. Scalars go straight to SharedPreferences;
 * doubles are stored as strings, and lists are flattened into one string joined on a separator
 * literal and split again on read, so each list getter must use the literal its putter joined
 * with. Image saving runs putImage, then setupFullPath, then saveBitmap, passing the folder
 * through static DEFAULT_APP_IMAGEDATA_DIRECTORY and recording the path in lastImagePath. A
 * separate private preferences file holds a single token string.
 */
package com.zalvira.wearei3.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.zalvira.wearei3.MainApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public class PrefsHelper {

    /**
     * Looked up once when the class loads, so the main context must be available before any member
     * here is first used.
     */
    private static SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainApplication.getMainContext());

    public static final String RANDOM_TOKEN_NAME = "random_token_name";
    public static final String RANDOM_TOKEN_KEY = "random_token_key";

    public PrefsHelper() {
    }

    /**
     * Every instance returns the same static preferences object.
     */
    public SharedPreferences getSharedPrefs() {
        return preferences;
    }

    /**
     * Shared static state: putImage writes it just before setupFullPath reads it.
     */
    private static String DEFAULT_APP_IMAGEDATA_DIRECTORY;
    /**
     * Stays "" until putImage gets a non-empty path; it is set before saving, so it changes even
     * when the write then fails.
     */
    private static String lastImagePath = "";

    /**
     * Returns null when the file is missing or cannot be decoded.
     */
    public static Bitmap getImage(String imagePath) {
        Bitmap b = null;

        try {
            b = BitmapFactory.decodeFile(imagePath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return b;
    }
    public static String getSavedImagePath() {
        return lastImagePath;
    }

    /**
     * Any null argument returns false at once. Otherwise, for folder "imgs" and file "a.png", the
     * path becomes the external storage root plus "/imgs/a.png".
     */
    public static boolean putImage(String folder, String fileName, Bitmap bmp) {
        if (folder != null && fileName != null && bmp != null) {
            PrefsHelper.DEFAULT_APP_IMAGEDATA_DIRECTORY = folder;
            String fullPath = setupFullPath(fileName);
            if (!fullPath.equals("")) {
                lastImagePath = fullPath;
                return saveBitmap(fullPath, bmp);
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Skips the folder handling and leaves lastImagePath unchanged.
     */
    public static boolean putImageWithFullPath(String imagePath, Bitmap bmp) {
        if (imagePath != null && bmp != null) {
            return saveBitmap(imagePath, bmp);
        } else {
            return false;
        }
    }

    /**
     * The directory is created only when storage is both readable and writable; when storage is
     * not mounted, the path is still returned without creating anything. "" comes back only when
     * mkdirs fails.
     */
    private static String setupFullPath(String fileName) {
        File sdIconStorageDir = new File(Environment.getExternalStorageDirectory(), PrefsHelper.DEFAULT_APP_IMAGEDATA_DIRECTORY);

        if (isExternalStorageReadable() && isExternalStorageWritable()) {
            if (!sdIconStorageDir.exists()) {
                if (!sdIconStorageDir.mkdirs()) {
                    Log.e("ERROR", "Failed to setup folder");
                    return "";
                }
            }
        }

        return sdIconStorageDir.getPath() + "/" + fileName;
    }

    /**
     * Returns true only when the new file was created, compress reported success, and flush and
     * close did not throw.
     */
    private static boolean saveBitmap(String imagePath, Bitmap bmp) {

        boolean isExist = false;
        boolean result = false;
        boolean closeState = true;

        if (imagePath != null && bmp != null) {
            File f = new File(imagePath);
            // The old file is removed first because createNewFile returns false for an existing
            // file, which would make the save report failure.
            if (f.exists()) {
                if (!f.delete()) {
                    return false;
                }
            }

            try {
                isExist = f.createNewFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            FileOutputStream fos = null;

            try {
                fos = new FileOutputStream(f);
                // PNG is lossless, so the quality value 100 does not change the output.
                result = bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);

            } catch (Exception ex) {
                ex.printStackTrace();
                closeState = false;
            } finally {
                if (fos != null) {
                    try {
                        fos.flush();
                        fos.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        closeState = false;
                    }
                }
            }

            if (isExist && result && closeState) {
                return true;
            }
        }
        return false;
    }

    public static int getInt(String key, int defValue)
    {
        return preferences.getInt(key, defValue);
    }

    public static ArrayList<Integer> getListInt(String key)
    {
        // A missing key gives "", which TextUtils.split turns into an empty array, so the result
        // is an empty list.
        String intListString = preferences.getString(key, "");
        // Must match the separator putListInt joins with; any piece that is not an integer throws
        // NumberFormatException.
        String[] intList = TextUtils.split(intListString, "‚‗‚");
        ArrayList<String> strList = new ArrayList<>(Arrays.asList(intList));
        ArrayList<Integer> result = new ArrayList<>();
        for(String str : strList)
        {
            result.add(Integer.parseInt(str));
        }
        return result;
    }

    public static long getLong(String key, long defValue)
    {
        return preferences.getLong(key, defValue);
    }

    public static float getFloat(String key, float defValue)
    {
        return preferences.getFloat(key, defValue);
    }

    public static double getDouble(String key, double defValue)
    {
        double result;

        // putDouble stores the value as a string; a missing key reads as "", so parseDouble throws
        // and defValue is returned. For example, getDouble("x", 1.5) with no "x" stored gives 1.5.
        String strVal = PrefsHelper.getString(key);

        try
        {
            result = Double.parseDouble(strVal);
        }
        catch (NumberFormatException e)
        {
            result = defValue;
        }

        return result;
    }

    public static ArrayList<Double> getListDouble(String key)
    {
        String doubleListString = preferences.getString(key, "");
        // This literal differs from the one the int and string lists use; putListDouble joins with
        // the same one, so the two pair up.
        String[] doubleList = TextUtils.split(doubleListString, "â€šâ€”â€š");
        ArrayList<String> strList = new ArrayList<>(Arrays.asList(doubleList));
        ArrayList<Double> result = new ArrayList<>();
        for(String str : strList)
        {
            result.add(Double.parseDouble(str));
        }
        return result;
    }

    public static String getString(String key)
    {
        // A missing key reads as "", never null.
        return preferences.getString(key, "");
    }

    public static ArrayList<String> getListString(String key)
    {
        String stringListString = preferences.getString(key, "");
        // An item that itself contains the separator comes back as more than one item.
        String[] stringList = TextUtils.split(stringListString, "‚‗‚");
        ArrayList<String> strList = new ArrayList<>(Arrays.asList(stringList));
        return strList;
    }

    public static boolean getBoolean(String key, boolean defValue)
    {
        return preferences.getBoolean(key, defValue);
    }

    public static ArrayList<Boolean> getListBoolean(String key)
    {
        ArrayList<String> strList = getListString(key);
        ArrayList<Boolean> result = new ArrayList<>();
        for(String str : strList)
        {
            // Only the exact text "true" becomes true; any other piece, including "TRUE", becomes
            // false.
            if(str.equals("true")) result.add(true);
            else result.add(false);
        }
        return result;
    }

    public static void putInt(String key, int value)
    {
        // apply writes asynchronously, so nothing reports whether the write reached disk.
        preferences.edit().putInt(key, value).apply();
    }

    public static void putListInt(String key, ArrayList<Integer> value)
    {
        // An empty list joins to "", which the getter reads back as an empty list.
        Integer[] intArray = value.toArray(new Integer[value.size()]);
        String intListString = TextUtils.join("‚‗‚", intArray);
        preferences.edit().putString(key, intListString).apply();
    }

    public static void putLong(String key, long value)
    {
        preferences.edit().putLong(key, value).apply();
    }

    public static void putFloat(String key, float value)
    {
        preferences.edit().putFloat(key, value).apply();
    }

    public static void putDouble(String key, double value)
    {
        // Stored as text, so it must be read back with getDouble, not getFloat or getLong.
        PrefsHelper.putString(key, String.valueOf(value));
    }

    public static void putListDouble(String key, ArrayList<Double> value)
    {
        Double[] doubleArray = value.toArray(new Double[value.size()]);
        String doubleListString = TextUtils.join("â€šâ€”â€š", doubleArray);
        preferences.edit().putString(key, doubleListString).apply();
    }

    public static void putString(String key, String value)
    {
        preferences.edit().putString(key, value).apply();
    }

    public static void putListString(String key, ArrayList<String> value)
    {
        String[] stringArray = value.toArray(new String[value.size()]);
        String stringListString = TextUtils.join("‚‗‚", stringArray);
        preferences.edit().putString(key, stringListString).apply();
    }

    public static void putBoolean(String key, boolean value)
    {
        preferences.edit().putBoolean(key, value).apply();
    }

    public static void putListBoolean(String key, ArrayList<Boolean> value)
    {
        ArrayList<String> strList = new ArrayList<>();
        for(Boolean bVal : value)
        {
            // Unboxing a null element here throws NullPointerException.
            if(bVal) strList.add("true");
            else strList.add("false");
        }

        putListString(key, strList);
    }

    public static void remove(String key)
    {
        preferences.edit().remove(key).apply();
    }

    public static boolean deleteImage(String path) {
        File f = new File(path);
        // Returns false when the file does not exist or cannot be removed.
        return f.delete();
    }

    public static void clear()
    {
        // Clears only the default preferences; the token file is untouched.
        preferences.edit().clear().apply();
    }

    public static Map<String, ?> getAll()
    {
        return preferences.getAll();
    }

    public static void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
    {
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
    {
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Writing needs the fully mounted state; the read-only state is accepted only for reading.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    // The token lives in its own preferences file, separate from the default preferences
    public static void write_token_code (Context context, String token_code) {
        // commit writes synchronously, unlike the apply calls on the default preferences.
        SharedPreferences tokenPreferences = context.getSharedPreferences(RANDOM_TOKEN_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = tokenPreferences.edit();
        editor.putString(RANDOM_TOKEN_KEY, token_code);
        editor.commit();
    }

    public static String read_token_code (Context context) {
        SharedPreferences tokenPreferences = context.getSharedPreferences(RANDOM_TOKEN_NAME, Context.MODE_PRIVATE);
        // Returns "" when no token has been written.
        return tokenPreferences.getString(RANDOM_TOKEN_KEY, "");
    }

    public static void clear_token_code (Context context) {
        SharedPreferences tokenPreferences = context.getSharedPreferences(RANDOM_TOKEN_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = tokenPreferences.edit();
        // Clears every key in the token file, not only the token key.
        editor.clear();
        editor.commit();
    }
}
