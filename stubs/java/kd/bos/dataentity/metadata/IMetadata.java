/*
 * Stand-in for the platform's IMetadata: a piece of entity metadata, here a property with its
 * database column alias.
 */
package kd.bos.dataentity.metadata;

public interface IMetadata {

    /** The database column alias; blank for a property without a column. */
    String getAlias();
}
