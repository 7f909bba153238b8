/*
 * Plain mutable holder for one entry's text fields, flags, icon URI, MIME type, position and path,
 * with getters and setters that only read or assign. No setter checks, converts or notifies
 * anything. The fields are package-private, so code in the same package can use them without the
 * accessors. Until set, strings are null, flags are false and position is 0.
 */
package com.velvatra.ezfiles.cache2;

public class DeviceInfo {
    String category;
    String heading;
    String label;
    String description;
    String summary;
    boolean expanded;
    String subtitle;
    boolean enabled;
    boolean visible;
    boolean selected;
    String iconUri;

    /**
     * These three are set apart from the display fields above. An unset position reads as 0, the
     * same value as a real first position.
     */
    String mimeType;
    int position;
    String path;


    /**
     * Like every setter here, this only assigns; nothing else is updated.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getHeading() {
        return heading;
    }

    public String getCategory() {
        return category;
    }

    public String getLabel() {
        return label;
    }

    public String getPath() {
        return path;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getIconUri() {
        return iconUri;
    }

    public int getPosition() {
        return position;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getDescription() {
        return description;
    }

    public String getSummary() {
        return summary;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setIconUri(String iconUri) {
        this.iconUri = iconUri;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
