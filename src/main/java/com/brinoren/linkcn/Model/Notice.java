/*
 * A plain data holder for one notice: id, title, content and its Action buttons, with no checks on
 * any field.
 */
package com.brinoren.linkcn.Model;

import java.util.List;

/**
 * A notice from the backend, with the buttons it offers.
 */
public class Notice {
    private String id;
    private String title;
    private String content;
    /**
     * The type of each entry picks what its button does. The list is null until set.
     */
    private List<Action> action;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public List<Action> getAction() { return action; }
    public void setAction(List<Action> action) { this.action = action; }
}
