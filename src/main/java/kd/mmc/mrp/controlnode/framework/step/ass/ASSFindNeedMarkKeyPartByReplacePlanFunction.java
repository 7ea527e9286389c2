/*
 * Group reducer for marking key parts: within each group, if at least one row is a key part, every
 * distinct non-key-part material in that group is emitted as a one-column row.
 */
package kd.mmc.mrp.controlnode.framework.step.ass;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * @description：本组物料中存在关键件时，输出组内其余非关键件物料以便标记
 */
public class ASSFindNeedMarkKeyPartByReplacePlanFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 2622416941270192228L;

	private final RowMeta rowMeta;

	public ASSFindNeedMarkKeyPartByReplacePlanFunction(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> iter, Collector collector) {

		// Field indexes come from the RowMeta passed to the constructor, so that meta must contain
		// material and iskeypart.
		int materialIndex = this.rowMeta.getFieldIndex("material");
		int isKeyPartIndex = this.rowMeta.getFieldIndex("iskeypart");

		boolean existKeyPart = false;
		Set<Long> noKeyPartMaterialIdSet = new HashSet<>(16);
		for (RowX row : iter) {
			Long materialId = row.getLong(materialIndex);
			Boolean isKeyPart = row.getBoolean(isKeyPartIndex);

			if (isKeyPart) {
				existKeyPart = true;
			} else {
				noKeyPartMaterialIdSet.add(materialId);
			}
		}
		// For example, a group with A as a key part and B and C not emits B and C. A group with no
		// key part, or with only key parts, emits nothing.
		if (existKeyPart && !noKeyPartMaterialIdSet.isEmpty()) {
			for (Long materialId : noKeyPartMaterialIdSet) {
				collector.collect(new RowX(new Object[] {materialId}));
			}
		}
	}

	@Override
	public RowMeta getResultRowMeta() {
		// The single Long material column matches the one-value rows collected in reduce.
		Field field = new Field("material", DataType.LongType);
		return new RowMeta(new Field[] {field});
	}
}
