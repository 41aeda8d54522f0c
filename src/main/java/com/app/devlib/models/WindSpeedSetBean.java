/*
 * Fan speed setting: the current value and the allowed options, each with key, text and value.
 */
package com.app.devlib.models;

import java.util.List;

/** 风速设置 */
public class WindSpeedSetBean {
    public String value;
    public Datatype dataType;

    public static class Datatype {
        public List<Element> elements;

        public static class Element {
            public String key, text, value;
        }
    }
}
