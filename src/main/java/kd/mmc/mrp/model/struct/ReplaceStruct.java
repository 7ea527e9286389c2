/*
 * A replace group of a BOM entry: the main material, its substitutes ordered by priority (index 0 =
 * highest priority, i.e. the smallest priority number), the replace strategy and the replace
 * method.
 */
package kd.mmc.mrp.model.struct;

import java.util.ArrayList;
import java.util.List;

public class ReplaceStruct {

    private final String replaceStra;
    private final String replaceMethod;
    private final ReplaceMaterialStruct mainReplaceM;
    private final List<ReplaceMaterialStruct> replaceMs = new ArrayList<>();

    public ReplaceStruct(String replaceStra, String replaceMethod, ReplaceMaterialStruct mainReplaceM) {
        this.replaceStra = replaceStra;
        this.replaceMethod = replaceMethod;
        this.mainReplaceM = mainReplaceM;
    }

    /** adds a substitute, keeping the list ordered by priority (equal priorities keep their order) */
    public void addReplaceM(ReplaceMaterialStruct replaceM) {
        int p = priorityOf(replaceM);
        int i = replaceMs.size();
        while (i > 0 && priorityOf(replaceMs.get(i - 1)) > p) {
            i--;
        }
        replaceMs.add(i, replaceM);
    }

    private static int priorityOf(ReplaceMaterialStruct m) {
        return m.getPriority() == null ? Integer.MAX_VALUE : m.getPriority();
    }

    public ReplaceMaterialStruct getMainReplaceM() {
        return mainReplaceM;
    }

    public String getReplaceStra() {
        return replaceStra;
    }

    public String getReplaceMethod() {
        return replaceMethod;
    }

    public List<ReplaceMaterialStruct> getReplaceMs() {
        return replaceMs;
    }
}
