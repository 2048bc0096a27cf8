package com.fennolor.art.studio.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One media store bucket (a folder of images): its name, id and cover, the parallel lists of its
 * images' ids, orientations and paths, and the items built from them.
 */
public class ImageFolder {
    private String name;
    private int bucketId;
    private long coverId;
    private List<Long> imageIds = new ArrayList<Long>();
    private List<Integer> orientations = new ArrayList<Integer>();
    private List<String> paths = new ArrayList<String>();
    private List<ImageItem> items = new ArrayList<ImageItem>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getBucketId() {
        return bucketId;
    }

    public void setBucketId(int bucketId) {
        this.bucketId = bucketId;
    }

    public long getCoverId() {
        return coverId;
    }

    public void setCoverId(long coverId) {
        this.coverId = coverId;
    }

    public List<Long> getImageIds() {
        return imageIds;
    }

    public List<Integer> getOrientations() {
        return orientations;
    }

    public List<String> getPaths() {
        return paths;
    }

    public List<ImageItem> getItems() {
        return items;
    }

    public void setItems(List<ImageItem> items) {
        this.items = items;
    }
}
