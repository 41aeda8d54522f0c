package com.jalnedex.edgehvac.core.rule;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class RuleEngineTest {

    private final RuleEngine<String, Object> engine = new RuleEngine<>();
    private final List<String> ran = new ArrayList<>();

    private RuleI<String, Object> rule(String name, String accepts, Runnable action) {
        return new RuleI<String, Object>() {
            public boolean matches(String input) {
                return input.equals(accepts);
            }

            public Object process(String input) {
                ran.add(name);
                action.run();
                return true;
            }
        };
    }

    @Test
    public void runsOnlyMatchingRulesAndSurvivesRemovalWhileRunning() {
        RuleI<String, Object> later = rule("later", "go", () -> { });
        engine.registerRule(rule("first", "go", () -> { }))
                .registerRule(rule("other", "stop", () -> { }))
                .registerRule(rule("remover", "go", () -> engine.unregisterRule(later)))
                .registerRule(later);
        engine.rule("go");
        engine.rule("go");
        assertEquals(List.of("first", "remover", "first", "remover"), ran);
    }
}
