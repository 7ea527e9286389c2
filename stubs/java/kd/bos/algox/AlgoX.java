/*
 * Stand-in for the platform's AlgoX entry: opens an in-memory job session.
 */
package kd.bos.algox;

public class AlgoX {

    private AlgoX() {
    }

    public static JobSession createSession(String name) {
        return new JobSession(name);
    }
}
