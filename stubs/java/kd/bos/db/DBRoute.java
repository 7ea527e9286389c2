/*
 * Stand-in for the platform's database route: names a logical database ("scm"). The stand-in has
 * one in-memory database, so every route leads to it.
 */
package kd.bos.db;

public class DBRoute {

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
