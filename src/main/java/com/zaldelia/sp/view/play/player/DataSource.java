package com.zaldelia.sp.view.play.player;

/**
 * The media URL a VideoPlayer plays, with the scene it was set up for.
 */
public class DataSource {
    private final String url;
    private final String scene;

    public DataSource(String url, String scene) {
        this.url = url;
        this.scene = scene;
    }

    public String getCurrentUrl() {
        return url;
    }
}
