/*
 * Builds a drive item from a JSON object: Gson fills the public fields and skips the transient
 * ones, so fromJson keeps the source object and sets them by hand. It reads lastModifiedDateTime
 * as a UTC Calendar, null when neither date form matches, and wraps a thumbnails array as one
 * page.
 */
package com.microsoft.graph.extensions;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Replacement for the Microsoft Graph SDK model (msgraph-sdk-android 1.x is not served): only the
 * members the app reads, filled from the JSON of the Graph API by DriveItem.fromJson.
 */
public class DriveItem {
    public String id;
    public String name;
    public Long size;
    public ItemReference parentReference;
    public Deleted deleted;
    public File file;
    public Folder folder;
    public RemoteItem remoteItem;
    @SerializedName("package")
    public Package packageFacet;
    public transient Calendar lastModifiedDateTime;
    public transient ThumbnailSetCollectionPage thumbnails;
    private transient JsonObject rawObject;

    public static DriveItem fromJson(JsonObject json) {
        Gson gson = new Gson();
        DriveItem item = gson.fromJson(json, DriveItem.class);
        item.rawObject = json;
        JsonElement modified = json.get("lastModifiedDateTime");
        if (modified != null && modified.isJsonPrimitive()) {
            item.lastModifiedDateTime = parseDate(modified.getAsString());
        }
        JsonElement thumbs = json.get("thumbnails");
        if (thumbs != null && thumbs.isJsonArray()) {
            List<ThumbnailSet> sets = gson.fromJson(thumbs, new TypeToken<ArrayList<ThumbnailSet>>() {
            }.getType());
            item.thumbnails = new ThumbnailSetCollectionPage(sets);
        }
        return item;
    }

    static Calendar parseDate(String value) {
        String[] formats = {"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX"};
        for (String format : formats) {
            try {
                SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
                parser.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = parser.parse(value);
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                calendar.setTime(date);
                return calendar;
            } catch (ParseException e) {
                // next form
            }
        }
        return null;
    }

    /** The JSON the item was read from. */
    public JsonObject getRawObject() {
        return rawObject;
    }
}
