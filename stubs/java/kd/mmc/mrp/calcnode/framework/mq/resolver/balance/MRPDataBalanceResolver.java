/*
 * Stand-in for the calc node's data-balance resolver, as far as the control node uses it: copying
 * the demand side and the supply side of a requirement row and a supply row into the map of a
 * balance (kitting detail or shortage) row.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.balance;

import java.math.BigDecimal;
import java.util.Map;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.CommonField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.utils.MRPUtil;

public class MRPDataBalanceResolver {

    private MRPDataBalanceResolver() {
    }

    /**
     * The demand side: material and its dimensions, require org, warehouse, plan scope, demand
     * date and quantity (the merged quantity when set), the demand bill, the BOM level (llc) and
     * ishandle false. The flag is not used here.
     */
    public static void putRequire(IMRPEnvProvider ctx, Map<String, Object> row, RequireRowData req, boolean flag,
        int llc) {
        row.put("material", req.getValue(RequireField.MATERIAL.getName()));
        row.put("materialattr", req.getValue(RequireField.MATERIALATTR.getName()));
        row.put("auxpty", req.getValue(RequireField.MATERIALFLEXPROPS.getName()));
        row.put("configcode", req.getValue(RequireField.CONFIGUREDCODE.getName()));
        row.put("tracknumber", req.getValue(RequireField.TRACKNUMBER.getName()));
        row.put("requireorg", req.getValue(RequireField.PRODUCTIONORGUNIT.getName()));
        row.put("demandwarehouse", req.getValue(RequireField.WAREHOUSE.getName()));
        row.put("demandplanscope", req.getValue(RequireField.PLANSCOPE.getName()));
        row.put("demanddate", req.getValue(RequireField.DATE.getName()));
        row.put("demandqty", MRPUtil.convert(req.getValue(RequireField.__MERGE_REQQTY_.getName()),
            MRPUtil.convert(req.getValue(RequireField.QTY.getName()), BigDecimal.ZERO)));
        row.put("demandbillf7", req.getValue(RequireField.BILL_ENTITY.getName()));
        row.put("demandbillid", req.getValue(RequireField.BILLID.getName()));
        row.put("demandbillno", req.getValue(RequireField.BILLNUMBER.getName()));
        row.put("demandbillentryid", req.getValue(RequireField.BILLENTRYID.getName()));
        row.put("demandbillentryseq", req.getValue(RequireField.BILLENTRYSEQ.getName()));
        row.put("demandsource", req.getValue(CommonField.__MODEL_NUMBER__.name()));
        row.put("llc", llc);
        row.put("ishandle", Boolean.FALSE);
    }

    /**
     * The supply side: supply bill, material, org, date, plan scope (the supply rows carry none)
     * and the data source of the supply.
     */
    public static void putSupply(IMRPEnvProvider ctx, Map<String, Object> row, RowData supply, int llc) {
        row.put("supplybillf7", supply.getValue(SupplyField.BILL_ENTITY.getName()));
        row.put("supplybillid", supply.getValue(SupplyField.BILLID.getName()));
        row.put("supplybillno", supply.getValue(SupplyField.BILLNUMBER.getName()));
        row.put("supplybillentryid", supply.getValue(SupplyField.BILLENTRYID.getName()));
        row.put("supplybillentryseq", supply.getValue(SupplyField.BILLENTRYSEQ.getName()));
        row.put("supmaterial", supply.getValue(SupplyField.MATERIAL.getName()));
        row.put("supplyorg", supply.getValue(SupplyField.SUPPLYORGUNIT.getName()));
        row.put("supplydate", supply.getValue(SupplyField.DATE.getName()));
        row.put("supplyplanscope", null);
        row.put("supplysource", supply.getValue(CommonField.__MODEL_NUMBER__.name()));
        row.put("llc", llc);
    }
}
