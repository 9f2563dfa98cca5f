package net.tellelix;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The play count of one radio, stored by Session as one element of a JSON array.
 */
public class FavWrapper {
    private static final String ID = "id";
    private static final String COUNT = "count";
    public int id;
    public int count;

    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put(ID, id);
        object.put(COUNT, count);
        return object;
    }

    /**
     * getInt throws JSONException when a key is missing or not a number; fromJsonArray catches it
     * per entry.
     */
    public static FavWrapper fromJson(JSONObject object) throws JSONException {
        FavWrapper favWrapper = new FavWrapper();
        favWrapper.id = object.getInt(ID);
        favWrapper.count = object.getInt(COUNT);
        return favWrapper;
    }

    /**
     * Null when the text is not a JSON array; entries that cannot be read are skipped.
     */
    public static List<FavWrapper> fromJsonArray(String text) {
        JSONArray array;
        try {
            array = new JSONArray(text);
        } catch (JSONException e) {
            // Null rather than an empty list, so a caller can tell unreadable text from an array
            // with no entries.
            return null;
        }
        // An array of only unreadable entries still yields an empty list, not null.
        List<FavWrapper> list = new ArrayList<FavWrapper>();
        for (int i = 0; i < array.length(); i++) {
            try {
                list.add(fromJson(array.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }
}
