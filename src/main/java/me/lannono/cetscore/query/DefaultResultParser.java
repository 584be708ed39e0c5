/*
 * Supplies a fallback result parser whose CSS selectors read each field from a fixed row of the
 * first `.cetTable` element, so the page layout is hard-coded by row position.
 */
package me.lannono.cetscore.query;

import me.lannono.cetscore.entities.ResultParser;

public class DefaultResultParser extends ResultParser {    
    public static ResultParser get(){
        return new ResultParser(){{
            resultHtml = ".cetTable";
            name = "tr:nth-child(1) td";
            registrationNumber = "tr:nth-child(4) td";
            school = "tr:nth-child(2) td";
            cetTime = "tr:nth-child(5) td";
            category = "tr:nth-child(3) td";
            // Row six carries the total in its first span, and subScores selects every other span
            // of that same row.
            score = "tr:nth-child(6) td span:first-child";   
            subScores = "tr:nth-child(6) td span:not(:first-child)";   
        }};
    }
}
