package cn.m4399.operate.support;

import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Insertion-ordered, so jsonfy() and string() emit entries in put order.
 */
public class ChainedMap<K, V> extends LinkedHashMap<K, V> {

    /**
     * Be used for chained assignment.
     *
     * <pre>{@code
     *    new ChainedMap<String, String>().chain("a", "b").chain("c", "d");
     * }</pre>
     *
     * @param key   The key string of map.
     * @param value The value string of map.
     * @return The map instance.
     */
    public ChainedMap<K, V> chain(K key, V value) {
        put(key, value);
        return this;
    }

    public String jsonfy() {
        JSONStringer json = new JSONStringer();
        try {
            json.object();
            for (Map.Entry<K, V> entry : entrySet()) {
                // Entries with a null key are skipped. Null values are still passed to value().
                if (entry.getKey() == null || entry.getKey() == null) continue;
                json.key(String.valueOf(entry.getKey()))
                        .value(entry.getValue());
            }
            json.endObject();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public V opt(K key, V defValue) {
        V value = get(key);
        // A missing key and a null value both yield defValue.
        return null != value ? value : defValue;
    }

    public JSONObject optJSONObject(K name) {
        V object = get(name);
        // Returns a fresh empty object when the entry is missing or not a JSONObject. Changes to
        // it are not stored in the map.
        return object instanceof JSONObject ? (JSONObject) object : new JSONObject();
    }

    public String optString(K name, String fallback) {
        V string = get(name);
        return string instanceof String ? (String) string : fallback;
    }

    /**
     * Text-styled map formatter. Can choose your favorite string template and demarcation
     * delimiter.
     *
     * <pre>{@code
     * mMap.string("[%s]'%s'", " - ");
     * // result is: [id]'456' - [key]'789'
     * }</pre>
     *
     * @param argv argv[0]: extra string template. argv[1]: sub-item demarcation delimiter.
     * @return The pretty string.
     */
    public String string(String... argv) {
        StringBuilder builder = new StringBuilder();

        String mediaTpl = "'%s'='%s'";
        String dm = ", ";
        // An empty template falls back to the default. The template must take key then value, e.g.
        // the default gives 'id'='456'. The delimiter may be empty.
        if (argv.length >= 1 && !TextUtils.isEmpty(argv[0])) {
            mediaTpl = argv[0];
        }

        if (argv.length >= 2) {
            dm = argv[1];
        }

        for (Map.Entry<K, V> item : entrySet()) {
            String ii = String.format(mediaTpl, item.getKey(), item.getValue());
            // The delimiter goes only between items. An item that formats to "" leaves the builder
            // empty, so the next item gets no leading delimiter.
            if (0 != builder.length()) {
                builder.append(dm);
            }

            builder.append(ii);
        }

        return builder.toString();
    }
}
