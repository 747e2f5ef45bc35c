package com.alteren.osmobile.model;

import java.io.Serializable;

/**
 * Where a task is inside its menu lists: key is the path of chosen "variable|route" pairs and
 * routes the routes already used under that path.
 */
public class MenuRoute implements Serializable {

    private static final long serialVersionUID = -3390520843166503461L;

    private String key;
    private String routes;

    public MenuRoute(String key, String routes) {
        this.key = key;
        this.routes = routes;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getRoutes() {
        return routes;
    }

    public void setRoutes(String routes) {
        this.routes = routes;
    }
}
