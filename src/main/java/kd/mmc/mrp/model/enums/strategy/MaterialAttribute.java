/*
 * Material attribute (how a material is obtained), with the numeric code the MATERIALATTR columns
 * hold.
 */
package kd.mmc.mrp.model.enums.strategy;

public enum MaterialAttribute {
    /** bought from suppliers; not exploded through a BOM */
    PURCHASEDPART(10040),
    /** any other attribute, also the default when a row has none */
    OTHER(0);

    private final int value;

    MaterialAttribute(int value) {
        this.value = value;
    }

    /** numeric code (primitive, so == against a converted Integer compares values) */
    public int getValue() {
        return value;
    }
}
