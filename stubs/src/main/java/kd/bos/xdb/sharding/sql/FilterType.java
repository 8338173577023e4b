/*
 * Stand-in for the host platform's sharding filter kinds: how a sharding hint's values narrow the
 * shards a statement goes to. The stand-in has one database, so the kind is only carried.
 */
package kd.bos.xdb.sharding.sql;

public enum FilterType {
    /** The sharding column takes one of the given values. */
    in_range
}
