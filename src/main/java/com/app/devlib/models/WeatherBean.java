/*
 * Weather for the selected box, with every field kept as a string.
 */
package com.app.devlib.models;

/** 天气 */
public class WeatherBean {
    public String temp, humidity, pm25, province, city, condition, aqiLevel, icon;
}
