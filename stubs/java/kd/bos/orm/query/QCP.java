/*
 * Stand-in for the platform's QCP: names of QFilter compare operators.
 */
package kd.bos.orm.query;

public final class QCP {

    public static final String equals = "=";

    private QCP() {
    }
}
