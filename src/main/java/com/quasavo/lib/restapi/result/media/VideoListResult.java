/*
 * Lists the videos kept for one quasavo_id, each entry giving a creation time and a video id as
 * strings.
 */
package com.quasavo.lib.restapi.result.media;

import java.util.List;

/**
 * Playlist for one quasavo_id. playlist stays null, not empty, until populated.
 */
public class VideoListResult {

    private String quasavo_id;

    private List<Element> playlist;

    public List<Element> getPlaylist() {
        return playlist;
    }

    public String getQuasavo_id() {
        return quasavo_id;
    }

    @Override
    public String toString() {
        return "VideoListResult{" +
                "playlist=" + playlist +
                ", quasavo_id='" + quasavo_id + '\'' +
                '}';
    }

    /**
     * A non-static inner class, so each Element is tied to an enclosing VideoListResult. It has no
     * toString, so in the list's text each entry shows Object's default form.
     */
    final class Element {
        private String create_time;
        private String video_id;

        public String getCreate_time() {
            return create_time;
        }

        public String getVideo_id() {
            return video_id;
        }
    }
}
