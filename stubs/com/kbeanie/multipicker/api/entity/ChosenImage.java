// Stand-in for android-multipicker (com.kbeanie.multipicker): the served 1.1.31 takes support-library
// Fragments and has no setQuality, so the project's calls cannot compile against it. A picked image:
// its copy in the picker's cache, which also stands for its thumbnail (no smaller copy is made).
package com.kbeanie.multipicker.api.entity;

public class ChosenImage {
    private final String originalPath;

    public ChosenImage(String originalPath) {
        this.originalPath = originalPath;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public String getThumbnailPath() {
        return originalPath;
    }
}
