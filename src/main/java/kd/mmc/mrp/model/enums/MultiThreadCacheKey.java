/*
 * Names of the params an MRP event carries from the control node to the calc node. Each step sets
 * the ones its event type needs; the calc node reads them back under the same key.
 */
package kd.mmc.mrp.model.enums;

public enum MultiThreadCacheKey {

    /** 数据源（查询模型）id */
    KEY_MODEL_ID,
    /** 序列化的附加过滤条件 */
    KEY_RES_CUSTOM_FILTER,
    /** 物料id，或该事件的主数据（JSON id列表等） */
    KEY_MATERIAL_ID,
    /** 替代组的物料id（JSON） */
    KEY_MATERIAL_ID_BY_GROUP,
    /** 一批数据行（物料id、单据编号等） */
    KEY_MATERIAL_ROWS,
    /** 计算节点执行的解析器类名 */
    KEY_CUSTOM_CLASS_NAME,
    /** 是否选单计划 */
    KEY_IS_SELECT_MATERIAL_PLAN,
    /** 来源单据实体 */
    KEY_ENTITY_NUMBER,
    /** 低位码 */
    KEY_LLC,
    /** 资源数据类型："0"需求，"1"供给 */
    KEY_RES_DATA_TYPE,
    /** 表头id */
    KEY_PO_HEAD_ID,
    /** 计算明细id */
    KEY_CALC_DETAIL_ID,
    /** 需求分组 */
    KEY_DEMAND_GROUP,
    /** 汇总类型 */
    KEY_SUM_TYPE,
    /** 替代组是否相关替代 */
    IS_INDEPENDENT_REPLACE,
    /** 替代组是否基准物料替代 */
    IS_BENCH_MARK_MATERIAL_BY_GROUP,
    /** 替代组编号：层级_序号 */
    BENCH_MARK_GROUP_NO
}
