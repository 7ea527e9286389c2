/*
 * Stand-in for the platform's DynamicObjectCollection: the rows of an entry (or of a
 * multi-base-data field, or of a query result), a plain list of DynamicObject whose new rows
 * belong to the entry's name.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final String itemName;

    public DynamicObjectCollection(String itemName) {
        this.itemName = itemName == null ? "" : itemName;
    }

    /** The entity name of the rows, i.e. the entry's name. */
    public String getItemName() {
        return itemName;
    }

    /** Appends a new, empty row and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemName);
        add(row);
        return row;
    }
}
