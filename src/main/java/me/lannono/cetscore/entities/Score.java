/*
 * Serializable holder for the total score inside a query result.
 */
package me.lannono.cetscore.entities;

import java.io.Serializable;

public class Score implements Serializable {

    private static final long serialVersionUID = 5966260935066893220L;
    public int score;

}
