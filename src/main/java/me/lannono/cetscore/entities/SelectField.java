/*
 * Form field for a drop-down, whose options are themselves fields.
 */
package me.lannono.cetscore.entities;

import java.util.List;

public class SelectField extends Field {

    public List<Field> options;
}
