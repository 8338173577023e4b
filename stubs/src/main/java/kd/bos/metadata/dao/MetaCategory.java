/*
 * Stand-in for the host platform's metadata categories: which kind of design metadata is read.
 */
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form,
    Entity
}
