/*
 * Column keys of the run's data tables (requirement, supply, BOM).
 *
 * A field that comes from a data source model is keyed by its model path in upper case,
 * "ENTRYENTITY." + constant name (model field entryentity.qty is column "ENTRYENTITY.QTY"). An
 * internal field the calculation adds ("__X__") is keyed by its constant name, so getName() and
 * name() denote the same column there. Each field also knows the Java type its cells hold; the
 * tables convert loaded values (e.g. numbers read back from JSON) to that type.
 */
package kd.mmc.mrp.model.enums;

import java.math.BigDecimal;

public class DefaultField {

    private static String colName(String name) {
        return name.startsWith("__") ? name : "ENTRYENTITY." + name;
    }

    /** Columns present in both the requirement and the supply table. */
    public enum CommonField {
        /** number / display name of the data model (source) the row came from */
        __MODEL_NUMBER__(String.class);

        private final Class<?> type;

        CommonField(Class<?> type) {
            this.type = type;
        }

        public Class<?> getType() {
            return type;
        }
    }

    /** Columns of the requirement (demand) table. */
    public enum RequireField {
        MATERIAL(Long.class),
        MATERIALATTR(Integer.class),
        MATERIALFLEXPROPS(Long.class),
        CONFIGUREDCODE(Long.class),
        TRACKNUMBER(Long.class),
        LOT(String.class),
        BASEUNIT(Long.class),
        /** remaining (net) requirement qty */
        QTY(BigDecimal.class),
        /** already issued (picked) qty */
        RECQTY(BigDecimal.class),
        /** requirement date, epoch millis */
        DATE(Long.class),
        /** kitting (CPS) requirement date, epoch millis */
        CPSDATE(Long.class),
        PRODUCTIONORGUNIT(Long.class),
        SUPPLYORGUNIT(Long.class),
        WAREHOUSE(Long.class),
        PLANSCOPE(Long.class),
        ENTRYREQUIRETYPE(Long.class),
        YIELD(BigDecimal.class),
        EXCEPTIONNUMBER(String.class),
        BILL_ENTITY(String.class),
        BILLID(Long.class),
        BILLNUMBER(String.class),
        BILLENTRYID(Long.class),
        BILLENTRYSEQ(Integer.class),
        ORIGIN_BILLENTITY(String.class),
        ORIGIN_BILLID(Long.class),
        ORIGIN_BILLNUMBER(String.class),
        ORIGIN_BILLENTRYID(Long.class),
        ORIGIN_BILLENTRYSEQ(Integer.class),
        COREBILLID(Long.class),
        COREBILLNO(String.class),
        COREBILLENTRYID(Long.class),
        COREBILLENTRYSEQ(Integer.class),
        /** child requirement of a WIP order: the parent order's entry id */
        SUPPLYBILLID(Long.class),
        MODULENUMERATOR(BigDecimal.class),
        MODULEDENOMINATOR(BigDecimal.class),
        REPLACEPLAN(Long.class),
        REPLACEPRIORITY(Integer.class),
        ISREPLACEPLANMM(Boolean.class),
        ISREPLACE(Boolean.class),
        WORKCENTER(Long.class),
        OPERATION(Long.class),
        OPERATIONNO(String.class),
        OPERATIONDESC(String.class),
        /** allocation source; MRPAllocDataBalanceResolver reads it by its key "ENTRYENTITY.ALLOCSRC" */
        ALLOCSRC(String.class),
        __PRIORITY_LEVEL__(Integer.class),
        __IS_CALC_REQUIRE__(Boolean.class),
        __ISONWORK__(Boolean.class),
        __IS_KEYPART__(Boolean.class),
        __EXIST_KEYPART__(Boolean.class),
        __MERGE_REQQTY_(BigDecimal.class),
        __DEPENDENT_UNIT_QTY__(BigDecimal.class),
        __CHILDFIXSCRAP__(BigDecimal.class),
        __CHILDAMTTYPE__(String.class),
        __SCRAPRATIO__(BigDecimal.class),
        __DYNAMICSCRAPRATIO__(BigDecimal.class),
        __FIXSCRAP__(BigDecimal.class),
        __DYNAMICSCRAPFORMULA__(String.class),
        /** supply-table row index of the row's own (dedicated) supply */
        __SUPPLY_IDX__(Integer.class),
        /** BOM-table row index found for the row */
        __BOM_IDX__(Integer.class);

        private final Class<?> type;

        RequireField(Class<?> type) {
            this.type = type;
        }

        /** column key in the requirement table */
        public String getName() {
            return colName(name());
        }

        public Class<?> getType() {
            return type;
        }
    }

    /** Columns of the supply table. */
    public enum SupplyField {
        MATERIAL(Long.class),
        MATERIALATTR(Integer.class),
        MATERIALFLEXPROPS(Long.class),
        CONFIGUREDCODE(Long.class),
        TRACKNUMBER(Long.class),
        BASEUNIT(Long.class),
        /** available qty left */
        QTY(BigDecimal.class),
        /** original order qty */
        ORIGINQTY(BigDecimal.class),
        /** supply date, epoch millis */
        DATE(Long.class),
        SUPPLYORGUNIT(Long.class),
        YIELD(BigDecimal.class),
        BILL_ENTITY(String.class),
        BILLID(Long.class),
        BILLNUMBER(String.class),
        BILLENTRYID(Long.class),
        BILLENTRYSEQ(Integer.class),
        /** a WIP order whose output can be cut */
        ISONWORK(Boolean.class),
        /** an inventory balance */
        ISSTORAGEDATA(Boolean.class),
        INV_TYPE(Long.class),
        INV_STATUS(Long.class),
        /** supply row created during the calculation */
        __VIRTUAL_SUPPLY__(Boolean.class);

        private final Class<?> type;

        SupplyField(Class<?> type) {
            this.type = type;
        }

        /** column key in the supply table */
        public String getName() {
            return colName(name());
        }

        public Class<?> getType() {
            return type;
        }
    }

    /** Columns of the BOM structure table: one row per BOM entry (parent material -> child material). */
    public enum BOMField {
        BOMID(Long.class),
        /** org of the BOM */
        ORG(Long.class),
        /** parent material */
        MATERIAL(Long.class),
        /** child material */
        ENTRYMATERIAL(Long.class),
        /** qty type of the child (e.g. fixed or variable usage) */
        ENTRYQTYTYPE(String.class),
        ENTRYQTYNUMERATOR(BigDecimal.class),
        ENTRYQTYDENOMINATOR(BigDecimal.class),
        ENTRYFIXSCRAP(BigDecimal.class),
        ENTRYSCRAPRATE(BigDecimal.class),
        ENTRYISKEYPART(Boolean.class),
        /** replace plan of the entry; entries sharing a plan form a replace group */
        REPLACEPLAN(Long.class),
        REPLACEPRIORITY(Integer.class),
        /** main (benchmark) material of the replace plan */
        ISREPLACEPLANMM(Boolean.class),
        /** replace type: "A" (or blank) dependent on the BOM entry, "B" independent */
        REPLACETYPE(String.class);

        private final Class<?> type;

        BOMField(Class<?> type) {
            this.type = type;
        }

        /** column key in the BOM table */
        public String getName() {
            return name();
        }

        public Class<?> getType() {
            return type;
        }
    }
}
