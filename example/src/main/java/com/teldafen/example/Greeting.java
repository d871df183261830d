/*
 * Wraps one text value and renders it as JSON through Gson, which reads the private field by
 * reflection.
 */
package com.teldafen.example;

import com.google.gson.Gson;

public class Greeting {

    private final String text;

    public Greeting(String text) {
        this.text = text;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }
}
