/*
 * Helpers of the MRP runs.
 */
package kd.mmc.mrp.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.KDCloudMRPEnv;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;

public class MRPUtil {

    private MRPUtil() {
    }

    /** True when calculation work goes to the calc nodes over MQ: the system property "mrp.byMQ" set to true. */
    public static boolean isByMQ() {
        return Boolean.parseBoolean(System.getProperty("mrp.byMQ"));
    }

    /**
     * The value as the type of the default (Boolean, Long, Integer, BigDecimal, String); the
     * default when the value is null or cannot be converted. Booleans take true/false, "1"/"0"
     * and numbers (not 0 is true).
     */
    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, T defaultValue) {
        if (value == null || defaultValue == null) {
            return value == null ? defaultValue : (T) value;
        }
        if (defaultValue.getClass().isInstance(value)) {
            return (T) value;
        }
        String text = value.toString().trim();
        try {
            if (defaultValue instanceof String) {
                return (T) value.toString();
            }
            if (defaultValue instanceof Boolean) {
                if (value instanceof Number) {
                    return (T) Boolean.valueOf(((Number) value).doubleValue() != 0);
                }
                if ("true".equalsIgnoreCase(text) || "1".equals(text)) {
                    return (T) Boolean.TRUE;
                }
                return "false".equalsIgnoreCase(text) || "0".equals(text) ? (T) Boolean.FALSE : defaultValue;
            }
            if (text.isEmpty()) {
                return defaultValue;
            }
            BigDecimal number = value instanceof Number ? new BigDecimal(value.toString()) : new BigDecimal(text);
            if (defaultValue instanceof Long) {
                return (T) Long.valueOf(number.longValue());
            }
            if (defaultValue instanceof Integer) {
                return (T) Integer.valueOf(number.intValue());
            }
            if (defaultValue instanceof BigDecimal) {
                return (T) number;
            }
        } catch (NumberFormatException e) {
            return defaultValue;
        }
        return defaultValue;
    }

    /** The ids parsed to Long, in their order. */
    public static Set<Long> setStringParseLong(Collection<String> ids) {
        Set<Long> ret = new LinkedHashSet<>(ids.size());
        for (String id : ids) {
            ret.add(Long.parseLong(id.trim()));
        }
        return ret;
    }

    /**
     * A copy of the environment as a calc node works on it: the same run (context id, log,
     * services, cache) with its own requirement and supply tables. An environment of another kind
     * is returned as it is.
     */
    public static IMRPEnvProvider clone(IMRPEnvProvider ctx) {
        return ctx instanceof KDCloudMRPEnv ? ((KDCloudMRPEnv) ctx).copy() : ctx;
    }

    /** The stack trace of the throwable as text. */
    public static String getStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /** Decimals kept when a unit (bd_measureunits) gives no precision of its own. */
    private static final int DEFAULT_PRECISION = 10;

    /** a / b rounded half up to the unit's precision. */
    public static BigDecimal divide(IMRPEnvProvider ctx, Object unit, BigDecimal a, BigDecimal b) {
        return divide(ctx, unit, a, b, RoundingMode.HALF_UP);
    }

    /** a / b rounded with the mode to the unit's precision. */
    public static BigDecimal divide(IMRPEnvProvider ctx, Object unit, BigDecimal a, BigDecimal b, RoundingMode mode) {
        return round(a.divide(b, DEFAULT_PRECISION + 2, RoundingMode.HALF_UP), unit, mode);
    }

    /** a * b rounded half up to the unit's precision. */
    public static BigDecimal multiply2(IMRPEnvProvider ctx, Object unit, BigDecimal a, BigDecimal b) {
        return round(a.multiply(b), unit, RoundingMode.HALF_UP);
    }

    /**
     * The quantity through the yield rate (a fraction, e.g. 0.8): back false grosses a demand up
     * (qty / yield, rounded up), back true turns it back (qty * yield). Without a yield (null, 0
     * or 1) the quantity is returned as it is.
     */
    public static BigDecimal calcYield(BigDecimal yield, Object unit, BigDecimal qty, IMRPEnvProvider ctx,
        boolean back) {
        if (yield == null || yield.signum() <= 0 || yield.compareTo(BigDecimal.ONE) == 0) {
            return qty;
        }
        return back ? round(qty.multiply(yield), unit, RoundingMode.HALF_UP)
            : divide(ctx, unit, qty, yield, RoundingMode.CEILING);
    }

    /** The value as a BigDecimal (numbers and numeric text); null when empty or not a number. */
    public static BigDecimal toBigDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value == null ? "" : value.toString().trim();
        try {
            return text.isEmpty() ? null : new BigDecimal(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The row of the same order on the other side: with findSupply, the supply row of the order a
     * requirement row stands for; else the requirement row a supply row (e.g. a WIP work order
     * turned into a requirement) stands for. Same bill entity and bill entry; -1 when none.
     */
    public static Integer findSupOrReqIndex(IMRPEnvProvider ctx, boolean findSupply, Integer idx) {
        RequirementDataTable requireTbl = ctx.requireDatas();
        SupplymentDataTable supplyTbl = ctx.supplyDatas();
        Object entity;
        Object entryId;
        if (findSupply) {
            entity = requireTbl.getValue(RequireField.BILL_ENTITY.getName(), idx);
            entryId = requireTbl.getValue(RequireField.BILLENTRYID.getName(), idx);
        } else {
            entity = supplyTbl.getValue(SupplyField.BILL_ENTITY.getName(), idx);
            entryId = supplyTbl.getValue(SupplyField.BILLENTRYID.getName(), idx);
        }
        if (entryId == null) {
            return -1;
        }
        if (findSupply) {
            for (Integer i : supplyTbl.getCol(SupplyField.BILLENTRYID.getName()).get(entryId)) {
                if (Objects.equals(entity, supplyTbl.getValue(SupplyField.BILL_ENTITY.getName(), i))
                    && !Boolean.TRUE.equals(supplyTbl.getValue(SupplyField.__VIRTUAL_SUPPLY__.getName(), i))) {
                    return i;
                }
            }
        } else {
            for (Integer i : requireTbl.getCol(RequireField.BILLENTRYID.getName()).get(entryId)) {
                if (Objects.equals(entity, requireTbl.getValue(RequireField.BILL_ENTITY.getName(), i))) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Removes from supplyIdxs, in place, the supplies the requirement may not use: the order the
     * requirement itself stands for (same bill entity and bill entry).
     */
    public static void isUseEnableOrder(IMRPEnvProvider ctx, SupplymentDataTable supplyTbl, List<Integer> supplyIdxs,
        RequireRowData reqData) {
        Object entity = reqData.getValue(RequireField.BILL_ENTITY.getName());
        Object entryId = reqData.getValue(RequireField.BILLENTRYID.getName());
        if (entryId == null) {
            return;
        }
        supplyIdxs.removeIf(i -> Objects.equals(entity, supplyTbl.getValue(SupplyField.BILL_ENTITY.getName(), i))
            && Objects.equals(entryId, supplyTbl.getValue(SupplyField.BILLENTRYID.getName(), i)));
    }

    /** The value to the unit's precision with the mode, without trailing zeros (never in E notation). */
    private static BigDecimal round(BigDecimal v, Object unit, RoundingMode mode) {
        BigDecimal r = v.setScale(precision(unit), mode).stripTrailingZeros();
        return r.scale() < 0 ? r.setScale(0) : r;
    }

    /** The precision of the unit (bd_measureunits), or DEFAULT_PRECISION. */
    private static int precision(Object unit) {
        Long id = convert(unit, 0L);
        if (id != 0L) {
            DynamicObject u = QueryServiceHelper.queryOne("bd_measureunits", "precision",
                new QFilter[]{new QFilter("id", "=", id)});
            if (u != null && u.get("precision") != null) {
                return u.getInt("precision");
            }
        }
        return DEFAULT_PRECISION;
    }
}
