/*
 * Holds the name and registration number a query is made with; the empty constructor lets callers
 * fill the fields afterwards.
 */
package me.lannono.cetscore.entities;

public class QueryParam {

    /**
     * 姓名
     */
    public String name;
    /**
     * 准考证号
     */
    public String registrationNumber;

    public QueryParam() {
    }

    public QueryParam(String name, String registrationNumber) {
        this.name = name;
        this.registrationNumber = registrationNumber;
    }
}
