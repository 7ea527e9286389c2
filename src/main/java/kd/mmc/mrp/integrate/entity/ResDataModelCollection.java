/*
 * The resource data models of the run by kind; the BOM model holds the run's BOM structure table.
 */
package kd.mmc.mrp.integrate.entity;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;

public class ResDataModelCollection {

    private final IMRPEnvProvider ctx;

    public ResDataModelCollection(IMRPEnvProvider ctx) {
        this.ctx = ctx;
    }

    public BomResModel getBom() {
        return new BomResModel(ctx.bomDatas());
    }

    /** The BOM resource data model. */
    public static class BomResModel {

        private final BOMStructDataTable table;

        public BomResModel(BOMStructDataTable table) {
            this.table = table;
        }

        /** the run's BOM structure table (the same as the environment's bomDatas()) */
        public BOMStructDataTable getTable() {
            return table;
        }
    }
}
