/*
 * Holds CSS queries that locate the result container and each parsed value in the response page.
 */
package me.lannono.cetscore.entities;

public class ResultParser {

    /**
     * 获取结果html容器
     */
    public String resultHtml;

    // 属性对应的cssQuery

    public String score;
    public String name;
    public String school;
    public String category;
    public String registrationNumber;
    public String cetTime;
    public String subScores; // 各个小分
}
