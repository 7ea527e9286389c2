/*
 * Supplier consistency of an MRP run: whether the plan evaluates it (plan field
 * "isconsistsupplier"), which requirement column a dimension of a consistency record is matched
 * against, and how the dimension names and values are joined into the keys whose hash codes the
 * run caches (the calc node builds the same strings from the requirement rows).
 */
package kd.mmc.mrp.utils;

import java.util.HashMap;
import java.util.Map;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;

public class ConsistentUtil {

    /** Dimension field of a consistency record -> requirement column. */
    private static final Map<String, String> DIM_TO_REQUIRE_FIELD = new HashMap<>();

    static {
        DIM_TO_REQUIRE_FIELD.put("mainmaterial", RequireField.MATERIAL.getName());
        DIM_TO_REQUIRE_FIELD.put("matchmaterial", RequireField.MATERIAL.getName());
        DIM_TO_REQUIRE_FIELD.put("tracknumber", RequireField.TRACKNUMBER.getName());
        // Data-model fields of the requirement rows are keyed by their model path in upper case.
        for (String dim : new String[]{"project", "wbs", "country", "productmodel", "customer"}) {
            DIM_TO_REQUIRE_FIELD.put(dim, "ENTRYENTITY." + dim.toUpperCase());
        }
    }

    private ConsistentUtil() {
    }

    /** True when the run's plan evaluates supplier consistency. */
    public static boolean isConsistSupplier(IMRPEnvProvider ctx) {
        return ctx.getService(PlanModel.class).isPlanFlag("isconsistsupplier");
    }

    /** The requirement column of the dimension; "" when the dimension has none. */
    public static String getRequireFieldByConsistDim(String dim) {
        String field = dim == null ? null : DIM_TO_REQUIRE_FIELD.get(dim.toLowerCase());
        return field == null ? "" : field;
    }

    /** Appends the value (null as ""), preceded by sign unless sb is still empty. */
    public static void appendValueBySign(StringBuilder sb, String sign, Object value) {
        if (sb.length() > 0) {
            sb.append(sign);
        }
        sb.append(value == null ? "" : value);
    }
}
