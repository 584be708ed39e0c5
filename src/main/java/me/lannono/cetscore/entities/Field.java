/*
 * Describes one form field of a query request; the constants name the values used for type.
 */
package me.lannono.cetscore.entities;

public class Field {

    public static final String TEXT = "text";
    public static final String SELECT = "select";
    public static final String CAPTCHA = "captcha";

    public String value;
    public String name;
    public String text;
    public String type;
}
