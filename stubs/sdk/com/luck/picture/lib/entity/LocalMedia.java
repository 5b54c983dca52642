// Stand-in for PictureSelector's LocalMedia (com.luck.picture.lib): a picked picture. The platform
// picker that the stand-in uses neither crops nor compresses, so getPath is the picture's file and
// isCut / isCompressed are false.
package com.luck.picture.lib.entity;

public class LocalMedia {

    private final String path;

    public LocalMedia(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public boolean isCut() {
        return false;
    }

    public boolean isCompressed() {
        return false;
    }

    public String getCutPath() {
        return null;
    }

    public String getCompressPath() {
        return null;
    }
}
