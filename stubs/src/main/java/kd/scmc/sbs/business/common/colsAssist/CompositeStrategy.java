/*
 * Stand-in for the supply-chain base application's strategy that offers what all of its
 * strategies offer.
 */
package kd.scmc.sbs.business.common.colsAssist;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class CompositeStrategy extends DefaultSelectStrategy {

    private final List<DefaultSelectStrategy> strategies;

    public CompositeStrategy(List<DefaultSelectStrategy> strategies) {
        this.strategies = strategies;
    }

    @Override
    public boolean acceptEntry(String entryKey) {
        return strategies.stream().allMatch(s -> s.acceptEntry(entryKey));
    }

    @Override
    public boolean acceptField(String entryKey, DynamicProperty field) {
        return strategies.stream().allMatch(s -> s.acceptField(entryKey, field));
    }
}
