/*
 * Plain text form field; it adds nothing to Field.
 */
package me.lannono.cetscore.entities;

public class TextField extends Field {

}
