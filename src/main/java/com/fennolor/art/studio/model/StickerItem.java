package com.fennolor.art.studio.model;

/**
 * A sticker or frame: type 0 is a bundled drawable (resId), type 2 an image file (path), type 1 a
 * shop pack from the catalog (path is its archive on the server, url its thumbnail). Status 1 is
 * not downloaded, 2 downloaded.
 */
public class StickerItem implements java.io.Serializable {
    int type;
    public int resId;
    public String path;
    String name;
    String url;
    String color;
    String onlineType = "";
    boolean isNew;
    boolean requiresVideo;
    int status = 1;

    public StickerItem(int resId) {
        this.type = 0;
        this.resId = resId;
    }

    public StickerItem(String path, String name, String color) {
        this.type = 2;
        this.path = path;
        this.name = name;
        this.color = color;
    }

    public StickerItem(String name, String url, String path, String color, String onlineType, boolean isNew, boolean requiresVideo) {
        this.type = 1;
        this.name = name;
        this.url = url;
        this.path = path;
        this.color = color;
        this.onlineType = onlineType;
        this.isNew = isNew;
        this.requiresVideo = requiresVideo;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    public String getColor() {
        return color;
    }

    public String getOnlineType() {
        return onlineType;
    }

    public boolean isNew() {
        return isNew;
    }

    public boolean requiresVideo() {
        return requiresVideo;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
