/*
 * Per-site query settings: whether the site is disabled, where requests go, whether automatic
 * queries are skipped, and how results are parsed.
 */
package me.lannono.cetscore.entities;

import java.util.List;

public class QueryConfig {

    /**
     * 本站点是否禁用
     */
    public boolean disable;

    /**
     * refer领取站点
     */
    public List<Receipt> receipts;

    /**
     * 是否放弃自动查询
     * <p/>
     * 例如验证码
     */
    public boolean giveup_auto_query;

    public ResultParser resultParser;
}
