/*
 * Shared store of radio stations. It reads a JSON array through the session cache, builds Radio
 * objects, groups them by category id, marks favorites from the saved ids, collects first-letter
 * section labels, then sorts each group by name. The selected category decides the play list, and
 * setNext and setPrevious step through it with wraparound, saving the new station as the latest
 * through Session. generateRadioList clears the groups and favorites before refilling, so
 * updateData can run again.
 */
package net.tellelix;

import android.content.Context;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadioProvider {
    /**
     * Default selection is category id 1, renamed in the constructor to a localized string;
     * getPlayList looks lists up by its id.
     */
    public Category selectedCategory = new Category(1, "Pop", "", 1);
    /**
     * Maps a category id to its radios; filled by categorizeRadio and replaced by clearMap.
     */
    public HashMap<Integer, List> categoryBasedRadioList = new HashMap<>();
    /**
     * Locale-aware comparison used by ALPHABETICAL_ORDER, so names sort by the device language
     * rather than by raw character codes.
     */
    Collator collator = Collator.getInstance(Locale.getDefault());
    private List<Category> categories;
    private List<Radio> favRadioList;
    private Context context;
    private static RadioProvider instace;

    /**
     * Saved ids are strings, so membership is tested with the radio id converted to a string.
     */
    private List<String> favIds;
    /**
     * Letters are kept in first-seen order, not sorted; MyAdapter looks rows up in this same list
     * by their letter.
     */
    public List<String> sections;
    private List<FavWrapper> favWrapperList;

    private RadioProvider(Context context) {
        this.context = context;
        selectedCategory.setName(context.getString(R.string.all_list));
        favIds = Session.getFavIds(context);
        sections = new ArrayList<>();
    }

    /**
     * Creates one instance on the first call and keeps that call's context; contexts passed later
     * are not used.
     */
    public static RadioProvider getInstace(Context context) {
        if (instace == null) {
            instace = new RadioProvider(context);
        }
        return instace;
    }

    public List<Category> getCategories() {
        // Read from Session on the first call and cached; later calls return the same list.
        if (categories == null) {
            categories = Session.getCategories(context);
        }
        return categories;
    }


    public void categorizeRadio(Radio radio) {

        // A category's list is created on its first radio, so each id maps to one list.
        List<Radio> list = categoryBasedRadioList.get(radio.getCategoryId());
        if (list == null) {
            list = new ArrayList<>();
            categoryBasedRadioList.put(radio.getCategoryId(), list);
        }
        list.add(radio);
        categorizeForFavorite(radio);
        categorizeSection(radio);


    }

    public void categorizeSection(Radio radio) {

        // The section key is the first character of the name; an empty name makes charAt throw.
        String s = String.valueOf(radio.getName().charAt(0));
        if (!sections.contains(s)) {
            sections.add(s);
        }


    }

    private void categorizeForFavorite(Radio radio) {
        if (favRadioList == null) {
            favRadioList = new ArrayList<>();
        }

        // Example: radio id 42 matches a saved entry "42"; the flag is also set on the radio so
        // its row shows the toggle checked.
        if (favIds.contains("" + radio.getId())) {
            radio.isFavorite = true;
            favRadioList.add(radio);
        }
    }

    public void clearMap() {
        // The favorites are refilled from the saved ids, so a reload neither duplicates them nor
        // keeps the old radio objects; sections keep what earlier loads added.
        categoryBasedRadioList = new HashMap<>();
        favIds = Session.getFavIds(context);
        if (favRadioList != null) favRadioList.clear();
    }

    public List<Radio> getFavRadioList() {
        return favRadioList;
    }

    public List<Radio> getPlayList() {
        // Null when no radio was loaded for the selected category.
        return categoryBasedRadioList.get(selectedCategory.getId());
    }

    public void sortLists() {
        Set<Integer> set = categoryBasedRadioList.keySet();
        Iterator<Integer> iterator = set.iterator();
        while (iterator.hasNext()) {
            Integer in = iterator.next();
            List<Radio> list = categoryBasedRadioList.get(in);
            if (list != null && list.size() > 0) {
                // Sorting is in place, so lists already handed out see the new order.
                Collections.sort(list, ALPHABETICAL_ORDER);
            }
        }
    }

    public Radio getLatestRadio() {
        return Session.restoreLastest(context);
    }

    /**
     * Matches by id rather than by object, so a radio restored from Session still finds its place;
     * a null argument means the last saved radio. Returns -1 when no id matches.
     */
    public int getIdx(Radio radio) {
        int idx = -1;
        List<Radio> radioList = getPlayList();
        if (radio == null) {
            radio = getLatestRadio();
        }
        for (int i = 0; i < radioList.size(); i++) {
            if (radioList.get(i).getId() == radio.getId()) {
                idx = i;
                break;
            }
        }

        return idx;
    }

    public boolean setNext(Radio radio) {
        boolean isChanged = false;
        List<Radio> radioList = getPlayList();
        if (radioList == null || radioList.size() <= 0) {
            return isChanged;
        }
        int idx = getIdx(radio);
        // Example with 5 radios: idx 4 is the last, so it wraps to index 0; idx -1 (not found)
        // also starts at index 0.
        if (idx >= 0 && idx + 1 != radioList.size()) {
            radio = radioList.get(idx + 1);
            Session.saveLastest(context, radio);
        } else {
            radio = radioList.get(0);
            Session.saveLastest(context, radio);
        }
        isChanged = true;

        return isChanged;
    }

    public boolean setPrevious(Radio radio) {
        boolean isChanged = false;
        List<Radio> radioList = getPlayList();
        if (radioList == null || radioList.size() <= 0) {
            return isChanged;
        }
        int idx = getIdx(radio);
        // idx 0 or -1 wraps to the end: with 5 radios that is index 4.
        if (idx <= 0) {
            radio = radioList.get(radioList.size() - 1);
            Session.saveLastest(context, radio);
        } else {
            radio = radioList.get(idx - 1);
            Session.saveLastest(context, radio);
        }
        isChanged = true;
        return isChanged;
    }

    private Comparator<Radio> ALPHABETICAL_ORDER = new Comparator<Radio>() {
        public int compare(Radio first, Radio second) {
            return collator.compare(first.getName(), second.getName());
        }
    };

    public void updateData(boolean forceToReload) throws JSONException {
        // forceToReload is passed on to Session.getFromCache; a null array leaves the current
        // lists as they were.
        JSONArray array = Session.getFromCache(context, "getRadios?cat=6", forceToReload);
        if (array != null) {
            generateRadioList(array);
            // Sorting runs once after every radio has been added rather than on each insert.
            sortLists();
        }
    }

    public void generateRadioList(JSONArray array) throws JSONException {
        // Clearing first makes a reload replace the category lists instead of appending to them.
        clearMap();
        for (int i = 0; i < array.length(); i++) {

            JSONObject object = array.getJSONObject(i);
            Radio radio = new Radio();
            // getInt and getString throw JSONException on a missing key, ending the load with the
            // lists partly filled.
            radio.setId(object.getInt("id"));
            radio.setName(object.getString("label"));
            radio.setUrl(object.getString("url"));
            radio.setLogo(object.getString("logopath"));
            radio.setCategoryId(object.getInt("category_id"));
            categorizeRadio(radio);
        }
    }

    /**
     * Tag carried by list rows: holds either a radio or header text, its type (one of the three
     * constants) and an index.
     */
    public static class TagObject {
        public Radio radio;
        public String text;
        public int type;
        public int index;

        public static final int PLAYLIST = 0;
        public static final int FAVORITES = 1;
        public static final int HEADER_TITLE = 2;

        public TagObject(Radio radio, int index, int type) {
            super();
            this.radio = radio;
            this.index = index;
            this.type = type;
        }

        public TagObject(String s, int index, int type) {
            text = s;
            this.index = index;
            this.type = type;
        }

        @Override
        public boolean equals(Object obj) {
            boolean b = false;
            if (obj == null || !(obj instanceof TagObject)) {
                return b;
            }

            TagObject tagObject = (TagObject) obj;
            if (tagObject.type != type) {
                return b;
            }
            if (tagObject.radio != null && radio != null) {
                b = tagObject.radio.getId() == this.radio.getId();
            } else if (tagObject.text != null && text != null) {
                b = tagObject.text.equals(text);
            } else {
                b = super.equals(obj);
            }


            return b;
        }
    }


}
