/*
 * Holds one application record: its name, platform, current version and update URL, all as strings
 * with plain getters and setters and no checks.
 */
package net.renberia.livesportsmanager.models;

public class Application {
    private String application;
    private String plateform;
    /**
     * Kept as raw text. Nothing here parses or compares versions.
     */
    private String current_version;
    private String url_update;

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public String getPlateform() {
        return plateform;
    }

    public void setPlateform(String plateform) {
        this.plateform = plateform;
    }

    public String getCurrent_version() {
        return current_version;
    }

    public void setCurrent_version(String current_version) {
        this.current_version = current_version;
    }

    public String getUrl_update() {
        return url_update;
    }

    public void setUrl_update(String url_update) {
        this.url_update = url_update;
    }
}
