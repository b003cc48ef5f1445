/*
 * Read-only holder of a share's message, title and image path; no code in this class assigns the
 * fields.
 */
package net.renberia.livesportsmanager.models;

public class NewsShare {
    private String message;
    private String path_image;
    private String title;

    public String getPath_image() {
        return path_image;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }
}
