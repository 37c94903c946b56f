/*
 * Holds a browser entry built from a map with "browser_id" and "date" keys, turning a Firebase
 * Timestamp into a Date.
 */
package com.mirobex.zokea.entities;

import com.google.firebase.Timestamp;

import java.util.Date;
import java.util.Map;

public class Browser {
    public String id;
    public String name;
    public Date date;

    public static Browser getBrowserFromHash(Map<String, Object> browser) {
        Browser browserBean = new Browser();
        browserBean.id = (String) browser.get("browser_id");

        if (browser.get("date") != null) {
            Timestamp fecha = (Timestamp) browser.get("date");
            // Only whole seconds are kept: 1700000000 seconds becomes 1700000000000 ms, and
            // nanoseconds are dropped.
            browserBean.date = new Date(fecha.getSeconds() * 1000L);
        }

        return browserBean;
    }

    @Override
    public String toString() {
        // Falls back to the id when no name is set; getBrowserFromHash never sets a name.
        if (name != null && !name.isEmpty()) {
            return name;
        }
        return id;
    }
}
