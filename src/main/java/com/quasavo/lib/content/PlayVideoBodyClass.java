package com.quasavo.lib.content;

/**
 * Names the clip to play: the quasavo id and the video id (a media item's bucket path). Both
 * stay null until set.
 */
public class PlayVideoBodyClass {
    private String quasavo_id;
    private String video_id;

    public void setQuasavo_id(String quasavo_id) {
        this.quasavo_id = quasavo_id;
    }

    public void setVideo_id(String video_id) {
        this.video_id = video_id;
    }
}
