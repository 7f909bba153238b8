package com.renranor.ggbox.content.models;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;

/**
 * Replacement for the Box SDK's item model (the SDK is not served): a file or folder read from
 * the JSON of the Box content API, with only the members the app calls.
 */
public abstract class BoxItem {

    /**
     * Only six permissions are known here, so keys such as "can_comment",
     * "can_invite_collaborator" or "can_set_share_access" are dropped when read, whereas the Box
     * SDK's own Permission enum has members for them.
     */
    public enum Permission {
        CAN_DOWNLOAD("can_download"), CAN_UPLOAD("can_upload"), CAN_RENAME("can_rename"), CAN_DELETE("can_delete"),
        CAN_SHARE("can_share"), CAN_PREVIEW("can_preview");

        final String key;

        Permission(String key) {
            this.key = key;
        }
    }

    protected String id;
    protected String name;
    protected BoxFolder parent;
    protected EnumSet<Permission> permissions;
    protected String itemStatus;
    protected Long size;
    protected Date modifiedAt;

    /** Builds a BoxFile or BoxFolder from an item of the API ("type" decides); null for others. */
    public static BoxItem fromJson(JsonObject json) {
        if (json == null) {
            return null;
        }
        String type = string(json, "type");
        BoxItem item;
        if ("folder".equals(type)) {
            item = new BoxFolder();
        } else if ("file".equals(type)) {
            item = new BoxFile();
        } else {
            return null;
        }
        item.read(json);
        return item;
    }

    protected void read(JsonObject json) {
        id = string(json, "id");
        name = string(json, "name");
        itemStatus = string(json, "item_status");
        JsonElement sizeValue = json.get("size");
        size = sizeValue != null && !sizeValue.isJsonNull() ? sizeValue.getAsLong() : null;
        modifiedAt = date(string(json, "modified_at"));
        JsonElement parentValue = json.get("parent");
        if (parentValue != null && parentValue.isJsonObject()) {
            parent = new BoxFolder();
            parent.read(parentValue.getAsJsonObject());
        }
        JsonElement permissionValue = json.get("permissions");
        if (permissionValue != null && permissionValue.isJsonObject()) {
            permissions = EnumSet.noneOf(Permission.class);
            for (Map.Entry<String, JsonElement> entry : permissionValue.getAsJsonObject().entrySet()) {
                for (Permission permission : Permission.values()) {
                    if (permission.key.equals(entry.getKey()) && entry.getValue().isJsonPrimitive()
                            && entry.getValue().getAsBoolean()) {
                        permissions.add(permission);
                    }
                }
            }
        }
    }

    static String string(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value != null && !value.isJsonNull() && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    static Date date(String value) {
        if (value == null) {
            return null;
        }
        String[] formats = {"yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ss'Z'"};
        for (String format : formats) {
            try {
                return new SimpleDateFormat(format, Locale.US).parse(value);
            } catch (ParseException e) {
                // next form
            }
        }
        return null;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public BoxFolder getParent() {
        return parent;
    }

    /** Null when the reply carried no permissions. */
    public EnumSet<Permission> getPermissions() {
        return permissions;
    }

    public String getItemStatus() {
        return itemStatus;
    }

    public Long getSize() {
        return size;
    }

    public Date getModifiedAt() {
        return modifiedAt;
    }
}
