/*
 * Stand-in for the host platform's join types of two data sets: INNER keeps only matched rows,
 * LEFT keeps every left row.
 */
package kd.bos.algo;

public enum JoinType {
    INNER,
    LEFT
}
