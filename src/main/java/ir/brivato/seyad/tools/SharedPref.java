/*
 * Static wrapper around one app-wide SharedPreferences file, offering typed reads and writes for
 * strings, booleans, ints and floats, plus string lists and string maps kept as single JSON string
 * entries through Gson. init must run before any other method, since every method dereferences the
 * shared mSharedPref field and throws NullPointerException while it is null. Each list or map
 * helper does a read-modify-write: fetch the JSON string, parse it, change it in memory, serialize
 * it and store it with apply. The public static strings name the preference keys callers pass in.
 */
package ir.brivato.seyad.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SharedPref {


    //==============================
    public final static String symbol="symbol";
    /**
     * The stored key is the string symbolHistory, not the constant's name, so code using this
     * constant and code using that literal share one entry.
     */
    public final static String symbolLive="symbolHistory";
    /**
     * Unlike the two constants above, these key names are not final, so any code can reassign them
     * and later reads would then use a different preference entry.
     */
    public static String unique_id="unique_id";
    public static String favorites="favorites";
    public static String coinType="coinType";
    public static String sortField="sortField";
    public static String sortAsc="sortAsc";
    public static String isPersian="isPersian";
    public static String phone="phone";
    public static String first="first";
    public static String custom_dpi="custom_dpi";
    public static String priceAlertBayKhas="priceAlertBayKhas";
    public static String priceAlertMap="priceAlertMap";
    public static String startService="startService";
    public static String startServiceSymbol="startServiceSymbol";
    //==============================




    private static SharedPreferences mSharedPref;

    /**
     * Only the first call opens the file, named after the package and private to the app; later
     * calls keep the existing instance, even when given a different Context.
     */
    public static void init(Context context) {
        if (mSharedPref == null)
            mSharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static String read(String key, String defValue) {
        return mSharedPref.getString(key, defValue);
    }

    /**
     * apply updates the in-memory copy at once and writes to disk in the background, so a read
     * right after this call already returns the new value.
     */
    public static void write(String key, String value) {
        SharedPreferences.Editor prefsEditor = mSharedPref.edit();
        prefsEditor.putString(key, value);
        prefsEditor.apply();
    }


    public static boolean read(String key, boolean defValue) {
        return mSharedPref.getBoolean(key, defValue);
    }

    public static void write(String key, boolean value) {
        SharedPreferences.Editor prefsEditor = mSharedPref.edit();
        prefsEditor.putBoolean(key, value);
        prefsEditor.apply();
    }

    /**
     * Falls back to reading a float when the key holds one, truncating toward zero, so a stored
     * 3.7f reads as 3. If the key holds another type, such as a string, defValue is returned; a
     * missing key gets defValue from getInt.
     */
    public static int read(String key, int defValue) {
        int ans;
        try {
            ans = mSharedPref.getInt(key, defValue);
        } catch (ClassCastException e) {
            try {
                return (int) mSharedPref.getFloat(key, defValue);
            } catch (Exception ignored) {
                return defValue;
            }
        }
        return ans;
    }

    /**
     * value is unboxed for putInt, so a null Integer throws NullPointerException.
     */
    public static void write(String key, Integer value) {
        mSharedPref.edit().putInt(key, value).apply();
    }

    /**
     * defValue is unboxed, so passing null throws NullPointerException; a float literal argument
     * selects the primitive overload below instead of this one.
     */
    public static Float read(String key, Float defValue) {
        return mSharedPref.getFloat(key, defValue);
    }

    /**
     * Mirror of the int reader: an int stored under the key is read and widened, so a stored 5
     * reads as 5.0f; any other stored type yields defValue.
     */
    public static float read(String key, float defValue) {
        float ans;
        try {
            ans = mSharedPref.getFloat(key, defValue);
        } catch (ClassCastException e) {
            try {
                // The key exists here, since getFloat throws only on a value of another type, so
                // the truncated default passed to getInt is not what gets returned.
                return mSharedPref.getInt(key, (int) defValue);
            } catch (Exception ignored) {
                return defValue;
            }
        }
        return ans;
    }
    public static void write(String key, float value) {
        mSharedPref.edit().putFloat(key, value).apply();
    }

    /**
     * Removes every entry in the file, including all list and map entries, not just the keys named
     * above.
     */
    public static void clear() {
        mSharedPref.edit().clear().apply();
    }

    public static void removeKey(String k) {
        mSharedPref.edit().remove(k).apply();
    }

    /**
     * The entry must hold a JSON array of strings. Only the first equal element is removed, and
     * the array is rewritten even when target is absent; a missing entry means nothing is written.
     */
    public static void removeFromList(String prefKey, String target) {
        Gson gson = new Gson();
        String json = mSharedPref.getString(prefKey, null);
        if (json == null) return;
        String[] array = gson.fromJson(json, String[].class);
        List<String> list =  new ArrayList<>(Arrays.asList(array));

        list.remove(target);

        String json_new = gson.toJson(list);

        SharedPreferences.Editor prefsEditor=mSharedPref.edit();
        prefsEditor.putString(prefKey,json_new);
        prefsEditor.apply();
    }

    /**
     * Leaves the key in place holding an empty JSON object rather than deleting it, so isMapEmpty
     * then reports true and readMap returns an empty map.
     */
    public static void removeMap(String prefKey) {
        Gson gson = new Gson();
        String json = mSharedPref.getString(prefKey, null);
        if (json != null) {
            Type type = new TypeToken<Map<String, String>>() {}.getType();
            Map<String, String> map = gson.fromJson(json, type);

            // The stored text may be the JSON literal null, which Gson parses to null; nothing is
            // written in that case.
            if (map != null) {
                map.clear();
                String jsonNew = gson.toJson(map);
                SharedPreferences.Editor prefsEditor = mSharedPref.edit();
                prefsEditor.putString(prefKey, jsonNew);
                prefsEditor.apply();
            }
        }
    }
    /**
     * Removing a key that is absent still rewrites the same map.
     */
    public static void removeFromMap(String prefKey, String keyToRemove) {
        Gson gson = new Gson();
        String json = mSharedPref.getString(prefKey, null);
        if (json != null) {
            Type type = new TypeToken<Map<String, String>>() {}.getType();
            Map<String, String> map = gson.fromJson(json, type);

            if (map != null) {
                map.remove(keyToRemove);

                String jsonNew = gson.toJson(map);
                SharedPreferences.Editor prefsEditor = mSharedPref.edit();
                prefsEditor.putString(prefKey, jsonNew);
                prefsEditor.apply();
            }
        }
    }


    /**
     * A missing entry counts as not containing the value; matching uses equals.
     */
    public static boolean containsInList(String prefKey, String targetValue) {
        Gson gson = new Gson();
        String json = mSharedPref.getString(prefKey, null);
        if (json == null) return false;

        String[] array = gson.fromJson(json, String[].class);
        List<String> list = new ArrayList<>(Arrays.asList(array));

        return list.contains(targetValue);
    }

    public static boolean containsKeyInMap(String prefKey, String key) {
        Gson gson = new Gson();
        String json = mSharedPref.getString(prefKey, null);
        if (json == null) return false;

        Type type = new TypeToken<Map<String, String>>() {}.getType();
        Map<String, String> map = gson.fromJson(json, type);

        if (map == null) return false;
        return map.containsKey(key);
    }


    /**
     * Acts like an ordered set: an item already present keeps its place. For [a,b], adding c gives
     * [a,b,c] while adding a leaves [a,b]. A missing entry starts a new list.
     */
    public static void addToListEnd(String prefKey, String newItem) {
        Gson gson = new Gson();
        String json = mSharedPref.getString(prefKey, null);
        List<String> list = json == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(gson.fromJson(json, String[].class)));
        if (!list.contains(newItem)) {
            list.add(newItem);
        }
        String json_new = gson.toJson(list);
        SharedPreferences.Editor prefsEditor = mSharedPref.edit();
        prefsEditor.putString(prefKey, json_new);
        prefsEditor.apply();
    }

    /**
     * Same duplicate rule as addToListEnd but inserts at index 0: for [a,b], adding c gives
     * [c,a,b], while adding b leaves [a,b] rather than moving b to the front.
     */
    public static void addToListStart(String prefKey, String newItem) {
        Gson gson = new Gson();
        String json = mSharedPref.getString(prefKey, null);
        List<String> list = json == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(gson.fromJson(json, String[].class)));
        if (!list.contains(newItem)) {
            list.add(0, newItem);
        }
        String json_new = gson.toJson(list);
        SharedPreferences.Editor prefsEditor = mSharedPref.edit();
        prefsEditor.putString(prefKey, json_new);
        prefsEditor.apply();
    }


    /**
     * Returns a new mutable ArrayList, empty when the entry is missing, so callers can change it
     * and store it back with writeList.
     */
    public static List<String> readList(String prefKey) {
        Gson gson = new Gson();
        String json = mSharedPref.getString(prefKey, null);
        if (json == null) return new ArrayList<>();
        return new ArrayList<>(Arrays.asList(gson.fromJson(json, String[].class)));
    }

    /**
     * Overwrites the whole entry with the Gson form of the list; elements need not be strings, but
     * readList(String) can only read back string arrays.
     */
    public static <T> void writeList(String prefKey, List<T> object) {
        Gson gson = new Gson();
        String json = gson.toJson(object);
        SharedPreferences.Editor prefsEditor = mSharedPref.edit();
        prefsEditor.putString(prefKey, json);
        prefsEditor.apply();
    }
    /**
     * valClass is an array class such as String[].class. For a stored list the result is a
     * fixed-size view over the parsed array, so add or remove on it throws
     * UnsupportedOperationException, while a missing entry gives a mutable empty list.
     */
    public static <T> List<T> readList(String prefKey, Class<T[]> valClass) {
        Gson gson = new Gson();
        String json = mSharedPref.getString(prefKey, null);
        if (json == null) return new ArrayList<>();
        return Arrays.asList(gson.fromJson(json, valClass));
    }

    public static <K,V> void writeMap(String prefKey, Map<K,V> object) {
        Gson gson = new Gson();
        String json = gson.toJson(object);
        SharedPreferences.Editor prefsEditor = mSharedPref.edit();
        prefsEditor.putString(prefKey, json);
        prefsEditor.apply();
    }
    /**
     * A Class object carries no type arguments, so Gson picks the key and value types itself
     * rather than K and V. A missing entry returns an empty HashMap.
     */
    public static <K,V> Map<K,V> readMap(String prefKey, Class<Map<K,V>> type) {
        Gson gson = new Gson();
        String json = mSharedPref.getString(prefKey, null);
        if (json == null) return new HashMap<>();
        return gson.fromJson(json, type);
    }

    /**
     * Rebuilds the map so key comes first, relying on LinkedHashMap keeping insertion order and
     * Gson writing entries in that order. For {a:1,b:2}, adding b=3 gives {b:3,a:1}, and adding
     * c=4 gives {c:4,a:1,b:2}.
     */
    public static void addToMapStart(String prefKey, String key, String value) {
        Gson gson = new Gson();
        String json = mSharedPref.getString(prefKey, null);
        Map<String, String> map;

        if (json == null) {
            map = new LinkedHashMap<>();
        } else {
            Type type = new TypeToken<LinkedHashMap<String, String>>() {}.getType();
            map = gson.fromJson(json, type);
            if (map == null) map = new LinkedHashMap<>();
        }

        // Without this removal, putAll would copy the old value for the same key over the new one
        // placed first.
        if (map.containsKey(key)) {
            map.remove(key);
        }

        Map<String, String> newMap = new LinkedHashMap<>();
        newMap.put(key, value);
        newMap.putAll(map);

        String jsonNew = gson.toJson(newMap);
        SharedPreferences.Editor prefsEditor = mSharedPref.edit();
        prefsEditor.putString(prefKey, jsonNew);
        prefsEditor.apply();
    }
    /**
     * Puts key with value, replacing any earlier value under that key; a missing entry, or one
     * that parses to null, starts an empty map.
     */
    public static void addToMap(String prefKey, String key, String value) {
        Gson gson = new Gson();
        String json = mSharedPref.getString(prefKey, null);
        Map<String, String> map;

        if (json == null) {
            map = new HashMap<>();
        } else {
            Type type = new TypeToken<Map<String, String>>() {}.getType();
            map = gson.fromJson(json, type);
            if (map == null) map = new HashMap<>();

        }
        map.put(key, value);

        String jsonNew = gson.toJson(map);
        SharedPreferences.Editor prefsEditor = mSharedPref.edit();
        prefsEditor.putString(prefKey, jsonNew);
        prefsEditor.apply();
    }

    /**
     * Treats a missing entry, an empty array and any text that fails to parse as a string array as
     * empty; a stored JSON null parses to a null array, makes Arrays.asList throw, and is caught
     * as empty too.
     */
    public static boolean isListEmpty(String prefKey) {
        Gson gson = new Gson();
        String json = mSharedPref.getString(prefKey, null);
        try {
            return json==null || new ArrayList<>(Arrays.asList(gson.fromJson(json, String[].class))).isEmpty();
        } catch (Exception e) {
            return true;
        }

    }
    /**
     * Same tolerance as isListEmpty: a missing entry, JSON null, an empty object or unparsable
     * text all report true.
     */
    public static boolean isMapEmpty(String prefKey) {
        Gson gson = new Gson();
        String json = mSharedPref.getString(prefKey, null);
        try {
            if (json == null) return true;

            Type type = new TypeToken<Map<String, String>>() {}.getType();
            Map<String, String> map = gson.fromJson(json, type);

            return map == null || map.isEmpty();
        } catch (Exception e) {
            return true;
        }
    }


    /**
     * Same steps and result as addToMap: the value under key is set, replacing any earlier one.
     */
    public static void addOrUpdateInMap(String prefKey, String key, String value) {
        Gson gson = new Gson();
        String json = mSharedPref.getString(prefKey, null);
        Map<String, String> map;

        if (json == null) {
            map = new HashMap<>();
        } else {
            Type type = new TypeToken<Map<String, String>>() {}.getType();
            map = gson.fromJson(json, type);
            if (map == null) map = new HashMap<>();
        }
        map.put(key, value);

        String jsonNew = gson.toJson(map);
        SharedPreferences.Editor prefsEditor = mSharedPref.edit();
        prefsEditor.putString(prefKey, jsonNew);
        prefsEditor.apply();
    }

    /**
     * A missing entry returns an empty HashMap, but a stored JSON null returns null, so the result
     * can be null.
     */
    public static Map<String, String> readMap(String prefKey) {
        Gson gson = new Gson();
        String json = mSharedPref.getString(prefKey, null);
        if (json == null) return new HashMap<>();

        Type type = new TypeToken<Map<String, String>>() {}.getType();
        return gson.fromJson(json, type);
    }

    /**
     * Returns null in three cases: no entry under prefKey, a stored JSON null, or keyToRead absent
     * from the map.
     */
    public static String readFromMap(String prefKey, String keyToRead) {
        Gson gson = new Gson();
        String json = mSharedPref.getString(prefKey, null);
        if (json == null) return null;

        Type type = new TypeToken<Map<String, String>>() {}.getType();
        Map<String, String> map = gson.fromJson(json, type);

        if (map == null) return null;
        return map.get(keyToRead);
    }
}
