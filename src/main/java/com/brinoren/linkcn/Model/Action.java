package com.brinoren.linkcn.Model;

/**
 * A notice button. type "1" opens url in the app, "2" in the browser, "3" only closes the notice.
 */
public class Action {
    private String type;
    private String url;
    private String title;

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
}
