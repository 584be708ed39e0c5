/*
 * Holds one HTTP response's status code and body; content stays null for status 400 and above.
 */
package me.lannono.cetscore.query;

public class HttpRequestResult {
    public String content;
    public int responseCode;
}
