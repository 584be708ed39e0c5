package me.lannono.cetscore.entities;

import java.util.List;

/**
 * One request target: url, refer value, request method and the fields to send.
 */
public class Receipt {

    /**
     * 站点
     */
    public String url;

    /**
     * refer
     */
    public String refer;

    /**
     * 详细的request method
     */
    public String method;

    /**
     * request fields
     */
    public List<Field> fields;
}
