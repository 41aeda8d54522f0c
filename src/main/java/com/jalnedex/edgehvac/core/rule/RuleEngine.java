package com.jalnedex.edgehvac.core.rule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs every registered rule that matches an input. Rules may be registered or unregistered at
 * any time: a run goes over the rules registered when it started.
 */
public class RuleEngine<T, R> {

    private final List<RuleI<T, R>> rules = new CopyOnWriteArrayList<>();

    public RuleEngine<T, R> registerRule(RuleI<T, R> rule) {
        rules.add(rule);
        return this;
    }

    public RuleEngine<T, R> unregisterRule(RuleI<T, R> rule) {
        // This removes one equal occurrence. A rule registered twice runs twice until it is
        // removed twice.
        rules.remove(rule);
        return this;
    }

    public void rule(T input) {
        // The iteration uses the list as it was when the loop began. Rules registered meanwhile
        // wait for the next run.
        for (RuleI<T, R> rule : rules) {
            if (rule.matches(input)) {
                // The result of process is dropped. An exception stops the remaining rules of this
                // run.
                rule.process(input);
            }
        }
    }
}
