/*
 * Static helpers built around one private SharedPreferences file, plus network and parsing
 * utilities. The file holds the last played radio, a comma-joined list of favorite ids, per-radio
 * listen counts as JSON, a counter, a version string and first-open flags. getFromCache ties
 * getFromServer to the stored copy: persistServerResponse saves a response together with its save
 * time under the key plus "###date", and that copy is reused for 24 hours. The class also
 * downloads over one shared OkHttpClient, extracts stream addresses from m3u and pls playlists,
 * reads categories once from a raw resource into a static list, and applies a typeface across a
 * view tree.
 */
package net.tellelix;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Session {
    /**
     * Name of the preferences file behind every read and write here, so clearSavedSession wipes
     * all of these values at once.
     */
    private static final String KEY = "radio-session";
    private static final String RADIO_URL = "radio_url";
    private static final String LOGO_URL = "logo_url";
    private static final String RADIO_NAME = "name";
    private static final String RADIO_ID = "radio_id";
    private static final String COUNTER = "counter";
    private static final String RADIO_CODE = "radio_code";
    private static final String PLAY_WITH_VITAMIO = "play_with_vitamio";
    private static final String RADIO_FAV_LIST = "radioFavIdList";
    private static final String RADIO_FAVORITE_DATA = "radioFavoriteData";
    private static final String RADIO_VERSION = "radio_version";
    private static final String APP_FIRST_OPEN = "firstopen";
    private static final String APP_MENU_OPENED_COUNT = "appMenuOpenCount";
    /**
     * Created on first use by getClient and reused for every request.
     */
    private static OkHttpClient okHttpClient;
    /**
     * Static cache filled by getCategories and kept for the life of the process.
     */
    private static List<Category> categoryList = null;

    private static boolean save(Context context, String content, String toWhere){
        SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
        editor.putString(toWhere, content);
        // commit writes synchronously and returns whether the write succeeded; a caller on the
        // main thread waits for the disk write.
        return editor.commit();
    }
    private static String getString(Context context, String key){
        SharedPreferences preferences = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        return preferences.getString(key, null);
    }
    private static boolean saveLong(Context context, long content, String toWhere){
        SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
        editor.putLong(toWhere, content);
        return editor.commit();
    }
    private static long getLong(Context context, String key){
        SharedPreferences preferences = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        // A missing key reads as 0. So a key that was never saved counts as not set for the flag
        // checks, and as a timestamp of zero for isTimeout.
        return preferences.getLong(key, 0);
    }
    /**
     * Returns true only on the first call that finds no stored flag: that call stores 1, and every
     * later call sees a value above 0 and returns false.
     */
    public static boolean isFirstOpen(Context context){
        long firstOpenState = getLong(context, APP_FIRST_OPEN);
        if (firstOpenState > 0)
            return false;
        else{
            saveLong(context, 1, APP_FIRST_OPEN);
            return true;
        }
    }
    /**
     * Trace: calls one to four read 0, 1, 2 and 3, store 1 to 4 and return false. The fifth call
     * reads 4, which is above 3, so it returns true and stops counting.
     */
    public static boolean isUserLearnedMenu(Context context){
        long appOpenCount = getLong(context, APP_MENU_OPENED_COUNT);
        if (appOpenCount > 3)
            return true;
        else {
            appOpenCount++;
            saveLong(context, appOpenCount, APP_MENU_OPENED_COUNT);
            return false;
        }
    }

    public static void persistServerResponse(Context context, String response, String key){
        save(context, response, key);
        // The timestamp key is the data key plus "###date"; getFromCache checks the same suffix,
        // so both places must stay in step.
        saveLong(context, System.currentTimeMillis(), key + "###date");
    }

    /**
     * Returns null for empty text, text that is not a JSON array, or an empty array, so callers
     * treat "[]" the same as having no data.
     */
    public static JSONArray transformJsonArray(String jsonText){
        JSONArray transformed;
        if (TextUtils.isEmpty(jsonText))
            return null;
        else{
            try {
                transformed = new JSONArray(jsonText);
                if (transformed == null)
                    return null;
                else if (transformed.length() == 0)
                    return null;
            } catch (JSONException e) {
                return null;
            }
        }
        return transformed;
    }

    /**
     * A null key gives null. When forced, or when the saved copy is more than 24 hours old, the
     * server is tried first: success is saved, and failure falls back to the saved copy even if it
     * is stale. Otherwise the saved copy is used, and if it is unusable the method calls itself
     * with forceServer true. That inner call never recurses again, so there is at most one extra
     * level. The result is null when both sources fail.
     */
    public static JSONArray getFromCache(Context context, String key, boolean forceServer){
        JSONArray transformed;
        if (key == null)
            return null;
        else if (forceServer || isTimeout(context, key + "###date", 24)){
            // getFromServer downloads Constants.url whatever the key is.
            String serverResponse = getFromServer(key);
            transformed = transformJsonArray(serverResponse);
            if (transformed != null)
                persistServerResponse(context, serverResponse, key);
            else{
                String cacheResponse = getString(context, key);
                transformed = transformJsonArray(cacheResponse);
            }
        }
        else {
            String cacheResponse = getString(context, key);
            transformed = transformJsonArray(cacheResponse);
            if (transformed == null) {
                transformed = getFromCache(context, key, true);
            }
        }
        return transformed;
    }
    public static boolean isTimeout(Context context, String key, int timeoutInHours){
        long savedTime = getLong(context, key);
        long current = System.currentTimeMillis();
        // Integer division drops partial hours: 24 hours and 59 minutes gives 24, which is not
        // above 24, so an entry times out only after 25 full hours. A missing timestamp reads as
        // 0, gives a huge difference, and always times out.
        long diff = (current - savedTime)/(1000*60*60);
        return diff > timeoutInHours;
    }
    public static String getFromServer(String key){
        return getContent(Constants.url);
    }

    /**
     * Saves exactly the fields that restoreLastest reads back; listen counts and favorite state
     * are not part of it.
     */
    public static boolean saveLastest(Context context, Radio radio){
        SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
        editor.putString(RADIO_URL, radio.getUrl());
        editor.putString(RADIO_NAME, radio.getName());
        editor.putInt(RADIO_ID, radio.getId());
        editor.putString(LOGO_URL, radio.getLogo());
        editor.putString(RADIO_CODE, radio.getCode());
        editor.putBoolean(PLAY_WITH_VITAMIO, radio.isPlayWithVitamio());
        return editor.commit();
    }

    public static Radio restoreLastest(Context context){
        Radio radyo;
        SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        // A missing, empty or whitespace-only name means no saved radio, and the default radio is
        // returned instead.
        if (prefs.getString(RADIO_NAME, null) == null || prefs.getString(RADIO_NAME, null).trim().length() == 0)
            radyo = getDefaultRadio();
        else {
            radyo = new Radio();
            radyo.setName(prefs.getString(RADIO_NAME, null));
            radyo.setUrl(prefs.getString(RADIO_URL, null));
            radyo.setLogo(prefs.getString(LOGO_URL, null));
            // Falls back to 0 when no id was stored.
            radyo.setId(prefs.getInt(RADIO_ID, 0));
            radyo.setCode(prefs.getString(RADIO_CODE, null));
            radyo.setPlayWithVitamio(prefs.getBoolean(PLAY_WITH_VITAMIO, false));
        }
        return radyo;
    }

    public static void clearSavedSession(Context context){
        SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();
    }
    public static boolean setVersion(String v, Context c){
        SharedPreferences.Editor editor = c.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
        editor.putString(RADIO_VERSION, v);
        return editor.commit();
    }
    public static String getVersion(Context c){
        SharedPreferences preferences = c.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        String v = preferences.getString(RADIO_VERSION, null);
        // Never returns null; a missing version reads as an empty string.
        if (v == null) v = "";
        return v;
    }
    public static void incCounter(Context context){
        SharedPreferences.Editor editor = context.getSharedPreferences(
                KEY, Context.MODE_PRIVATE).edit();
        // Reads the current value and writes it plus one; with no stored counter, the first call
        // stores 1.
        int counter = getCounter(context);
        counter = counter + 1;
        editor.putInt(COUNTER, counter);
        editor.commit();
    }
    public static void setCounter(Context context, int counter){
        SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
        editor.putInt(COUNTER, counter);
        editor.commit();
    }
    public static int getCounter(Context context){
        SharedPreferences preferences = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        int counter = preferences.getInt(COUNTER, 0);
        return  counter;
    }

    private static OkHttpClient getClient(){
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
            // These limits, 3 seconds to connect and 5 to read, apply to every request made
            // through getContent.
            okHttpClient.setConnectTimeout(3, TimeUnit.SECONDS);
            okHttpClient.setReadTimeout(5, TimeUnit.SECONDS);
        }
        return okHttpClient;
    }

    /**
     * Blocking network call, so it must run off the Android main thread. Any IOException, timeouts
     * included, is logged and gives null. A response with an HTTP error status still returns its
     * body text.
     */
    public static String getContent(String url){
        OkHttpClient client = getClient();
        Request request = new Request.Builder()
                .url(url)
                .build();

        try {
            Response response = client.newCall(request).execute();
            return response.body().string();
        } catch (IOException e) {
            Log.e("TAG", "getContent failure :" ,e);
        }
        return null;
    }

    /**
     * Returns null for an empty url or a failed download. Returns an empty list when the url is
     * neither m3u nor pls, or when no entry holds "http".
     */
    public static List getPlaylistUrl(String url)
    {
        List<String> playUrls = new ArrayList<String>();

        if (TextUtils.isEmpty(url))
            return null;
        String stream = getContent(url);
        if (stream == null)
            return null;
        // The second test is needed because ".m3u8" also contains ".m3u"; m3u8 addresses fall
        // through to the empty result.
        if (url.contains(".m3u") && !url.contains(".m3u8")){
            // After the header is removed, the text is split at each "#EXTINF...," marker (the
            // regex dot does not cross a line break). Each piece that holds "http" adds the text
            // from "http" to the end of that piece.
            String[] arr = stream.replaceAll("#EXTM3U", "").trim().split("#EXTINF.*,");

            for (int n = 0; n < arr.length; n++) {
                if(arr[n].contains("http")){
                    String nu=arr[n].substring(arr[n].indexOf("http"), arr[n].length());
                    playUrls.add(nu);
                }
            }
        }
        else if (url.contains(".pls")){
            // pls entries such as a "File1=" line yield everything from "http" on. parseLineOfPls
            // returns "" for lines without it, and those are skipped.
            String[] lines = stream.split("\n");
            for (String line : lines) {
                String playUrl = parseLineOfPls(line);
                if (!TextUtils.isEmpty(playUrl))
                    playUrls.add(playUrl);
            }
        }
        return playUrls;
    }

    /**
     * Returns null for null input, and "" when the trimmed line has no "http".
     */
    private static String parseLineOfPls(String line) {
        if (line == null)
            return null;
        line = line.trim();
        if (line.indexOf("http") >= 0 )
            return line.substring(line.indexOf("http"));
        return "";
    }


    /**
     * Listen counts are stored as a JSON array of FavWrapper objects, separate from the favorite
     * id list. With nothing stored, a one-entry array is written, and only that branch also
     * increments radio.listenCount. Stored text that cannot be parsed leaves the data unchanged.
     * Single entries that fail to parse are dropped when the array is written back. An id with no
     * entry gets a new one added at the end.
     */
    public static void increaseRadioListenCount(Context context, Radio radio) {
        String jsonArrStr = getString(context, RADIO_FAVORITE_DATA);
        if (jsonArrStr == null) { // first time
            try {
                JSONArray jsonArray = new JSONArray();
                FavWrapper favWrapper = new FavWrapper();
                favWrapper.id = radio.getId();
                favWrapper.count++;
                radio.listenCount++;
                jsonArray.put(favWrapper.toJson());
                save(context, jsonArray.toString(), RADIO_FAVORITE_DATA);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            JSONArray jsonArray;
            try {
                jsonArray = new JSONArray(jsonArrStr);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            List<FavWrapper> favWrapperList = new ArrayList<FavWrapper>();
            boolean found = false;
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jo = jsonArray.getJSONObject(i);
                    FavWrapper favWrapper = FavWrapper.fromJson(jo);
                    if (favWrapper.id != 0 && favWrapper.id == radio.getId()) {
                        favWrapper.count++;
                        found = true;
                    }
                    favWrapperList.add(favWrapper);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (!found) {
                FavWrapper favWrapper = new FavWrapper();
                favWrapper.id = radio.getId();
                favWrapper.count++;

                favWrapperList.add(favWrapper);
            }

            JSONArray ja = new JSONArray();
            for (FavWrapper faw : favWrapperList) {
                try {
                    ja.put(faw.toJson());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            save(context, ja.toString(), RADIO_FAVORITE_DATA);
        }
    }



    /**
     * Copies into an ArrayList because getFavIds can return a fixed-size Arrays.asList view, which
     * throws on remove or add. Ids are decimal strings, and remove drops the first match.
     */
    public static void removeFavorite(Context context, Radio radio) {
        List<String> ids = getFavIds(context);
        List<String> idList = new ArrayList<String>();
        idList.addAll(ids);

        idList.remove("" + radio.getId());

        saveFavList(context, idList);
    }



    /**
     * New ids are appended at the end and duplicates are skipped. The returned list is the one
     * that was just saved.
     */
    public static List addFavorite(Context context, Radio radio) {
        List<String> ids = getFavIds(context);
        List<String> idList = new ArrayList<String>();
        idList.addAll(ids);
        if (!idList.contains("" + radio.getId()))
            idList.add("" + radio.getId());

        saveFavList(context, idList);
        return idList;
    }

    private static void saveFavList(Context context, List idList) {
        // An empty list is stored as "", which getFavIds reads back as an empty list.
        String s = TextUtils.join(",", idList);
        save(context, s, RADIO_FAV_LIST);
    }

    public static List<String> getFavIds(Context context) {
        String s = getString(context, RADIO_FAV_LIST);

        List list;
        if (TextUtils.isEmpty(s))
            list = new ArrayList<String>();
        else {
            // For example, "12,7" becomes ["12", "7"] as a fixed-size list.
            String[] ss = s.split(",");
            list = Arrays.asList(ss);
        }
        return list;
    }

    /**
     * Returns at most six entries, sorted by listen count with the highest first. Returns null
     * when nothing is stored, the text cannot be read, or the list is empty. The cut-down result
     * is a subList view of the sorted list.
     */
    public static List<FavWrapper> getFavoriteList(Context context) {
        String jsonArrayStr = Session.getString(context, RADIO_FAVORITE_DATA);

        if (jsonArrayStr == null) return null;
        List<FavWrapper> list = FavWrapper.fromJsonArray(jsonArrayStr);
        if (list == null)
            return null;
        else if (list.size() == 0) return null;
        Collections.sort(list, readCountComparator);

        if (list.size() > 6)
            list = list.subList(0, 6);
        return list;
    }

    private static Comparator<FavWrapper> readCountComparator =  new Comparator<FavWrapper>() {
        @Override
        public int compare(FavWrapper first, FavWrapper second) {
            // Orders by count, highest first: counts 3, 9 and 5 come out as 9, 5, 3.
            // Collections.sort is stable, so entries with equal counts keep their stored order.
            return first.count>second.count ? -1 : (first.count==second.count ? 0 : 1);
        }
    };

    /**
     * Walks the view tree depth-first. TextView subclasses such as Button and EditText take the
     * first branch. With reflect set, any other view that has a public setTypeface(Typeface)
     * method gets the font, and failures are silently skipped. A null container or font does
     * nothing.
     */
    public static final void setAppFont(ViewGroup mContainer, Typeface mFont, boolean reflect)
    {
        if (mContainer == null || mFont == null) return;

        final int mCount = mContainer.getChildCount();

        // Loop through all of the children.
        for (int i = 0; i < mCount; ++i)
        {
            final View mChild = mContainer.getChildAt(i);
            if (mChild instanceof TextView)
            {
                // Set the font if it is a TextView.
                ((TextView) mChild).setTypeface(mFont);
            }
            else if (mChild instanceof ViewGroup)
            {
                // Recursively attempt another ViewGroup.
                setAppFont((ViewGroup) mChild, mFont, reflect);
            }
            else if (reflect)
            {
                try
                {
                    Method mSetTypeface = mChild.getClass().getMethod("setTypeface", Typeface.class);
                    mSetTypeface.invoke(mChild, mFont);
                }
                catch (Exception e) { }
            }
        }
    }

    public static List<Category> getCategories(Context c){
        // After a successful load, every call returns the same static list instance, so changes a
        // caller makes are seen everywhere. An empty result is loaded again on the next call.
        if (categoryList != null && categoryList.size() > 0)
            return categoryList;
        categoryList = new ArrayList<Category>();

        String content = "";
        BufferedReader r = new BufferedReader(new InputStreamReader(c.getResources().openRawResource(R.raw.category_list)));
        String line;
        try {
            while ((line = r.readLine()) != null)
            {
                // Lines are joined without separators, which is harmless for JSON.
                content += line;
            }
        } catch (IOException e) {
        } finally {
            try {
                r.close();
            } catch (IOException e) {
            }
        }

        // An exception part-way through keeps the categories added so far. Once that partial list
        // is non-empty, it is cached as the result.
        try {
            JSONArray categoryJsonArray = new JSONArray(content);
            for (int i = 0; i < categoryJsonArray.length(); i++) {
                JSONObject kategoriObjesi = categoryJsonArray.getJSONObject(i);

                Category category = new Category();
                // The id is read as a string and parsed to an int; a non-numeric value throws here
                // and ends the loop.
                category.setId(Integer.parseInt(kategoriObjesi.getString("id")));
                category.setName(kategoriObjesi.getString("label"));
                category.setOrder(kategoriObjesi.getInt("sortOrder"));
                category.setIcon("");
                categoryList.add(category);
            }
        }
        catch (Exception e) { e.printStackTrace(); }
        return categoryList;
    }

    public static String getBitmapUrl(String path){
        return Constants.LOGO_URL + path + ".jpg";
    }

    /**
     * Clears the list first, so after a parse error it holds only the radios read before the
     * error. Every radio gets catId, whatever the JSON says.
     */
    public static void fillRadioList(List<Radio> radioList, String content, int catId) {
        radioList.clear();
        try {
            JSONArray radioArray = new JSONArray(content);
            for (int i = 0; i < radioArray.length(); i++) {
                JSONObject radioObject = radioArray.getJSONObject(i);
                Radio radio = new Radio();
                radio.setId(radioObject.getInt("id") );
                radio.setName(radioObject.getString("label"));
                radio.setUrl(radioObject.getString("url"));
                radio.setLogo(radioObject.getString("logopath"));
                radio.setCode(radioObject.getString("code"));
                radio.setCategoryId(catId);
                radioList.add(radio);
            }
        }
        catch (Exception e){
            Log.e("TAG", "Json Parse sorunu: " + e);
        }
    }
    public static Radio getDefaultRadio(){
        // Returns the constant's own reference, so a caller that changes this Radio changes the
        // default for all later callers.
        return Constants.DEFAULT_RADIO;
    }
}
