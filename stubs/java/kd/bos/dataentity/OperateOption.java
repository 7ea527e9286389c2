/*
 * Stand-in for the platform's OperateOption: the option bag handed to an operation. The host's
 * operations take no options, so it holds nothing.
 */
package kd.bos.dataentity;

public class OperateOption {

    private OperateOption() {
    }

    public static OperateOption create() {
        return new OperateOption();
    }
}
