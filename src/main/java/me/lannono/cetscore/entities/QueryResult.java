/*
 * Result of one score query, serializable so it can travel as an Intent extra: the parsed score
 * and fields, whether the request succeeded, the raw result HTML and why it failed.
 */
package me.lannono.cetscore.entities;

import com.google.inject.Inject;

import java.io.Serializable;

public class QueryResult implements Serializable {

    private static final long serialVersionUID = -3091343773288532294L;

    // 解析的结构

    @Inject
    public Score data;

    // 解析的字段 (可选字段) 用于存储数据

    public String name;
    public String school;
    public String category;
    public String registrationNumber;
    public String cetTime; // eg. "201206(第114次)"
    public boolean success;

    // 请求的结果

    public boolean requestSuccess;
    public String resultHtml;
    /**
     * Checked when requestSuccess is false; the controller gives Network and ServerException their
     * own messages.
     */
    public FailureReason failureReason;

    public static enum FailureReason {
        Network, ServerException, ServerNotFound, ServerOther, Parse, UNKNOWN
    }

}
