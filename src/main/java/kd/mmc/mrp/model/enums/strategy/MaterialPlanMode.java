/*
 * Planning mode of a material plan, with the code stored as its real plan mode (realplanmode).
 */
package kd.mmc.mrp.model.enums.strategy;

public enum MaterialPlanMode {
    /** planned by the master production schedule */
    MPS("A");

    private final String value;

    MaterialPlanMode(String value) {
        this.value = value;
    }

    /** the stored code as text */
    public String getValue() {
        return value;
    }
}
