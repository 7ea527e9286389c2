/*
 * Stand-in for the platform's database route: names a logical database ("scm"). The stand-in has
 * one in-memory database, so every route leads to it and the name is not kept.
 */
package kd.bos.db;

public class DBRoute {

    public DBRoute(String routeKey) {
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
