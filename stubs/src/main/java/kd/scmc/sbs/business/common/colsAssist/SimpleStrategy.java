/*
 * Stand-in for the supply-chain base application's plain field-tree strategy: every entry and field.
 */
package kd.scmc.sbs.business.common.colsAssist;

public class SimpleStrategy extends DefaultSelectStrategy {
}
