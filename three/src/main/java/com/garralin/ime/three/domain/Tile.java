package com.garralin.ime.three.domain;

/**
 * 瓦片. In MongoDB one document of the collection named after the dataset, with fields "key" and
 * "data".
 */
public class Tile {
    private String key;
    private String name;
    private byte[] data;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
