/*
 * A plain data holder with one getter and setter per field and no checks, so any field may be null
 * or empty as set.
 */
package com.brinoren.linkcn.Model;

/**
 * A server line as the backend lists it and as the "Link" preferences store it.
 */
public class Link {
    private String title;
    private String server;
    /**
     * Kept as text. Nothing here checks that it is a valid port number.
     */
    private String port;
    private String password;
    /**
     * Ping in milliseconds, as text. LinkListAdapter shows a null or empty value as "超时" and
     * otherwise appends "ms".
     */
    private String time;
    private boolean useful;
    private boolean selected;

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getServer() { return server; }
    public void setServer(String server) { this.server = server; }
    public String getPort() { return port; }
    public void setPort(String port) { this.port = port; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getTime() { return time; }
    public void setTime(String time) { this.time = time; }
    public boolean isUseful() { return useful; }
    public void setUseful(boolean useful) { this.useful = useful; }
    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
}
