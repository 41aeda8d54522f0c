/*
 * A rule: RuleEngine runs process only where matches is true.
 */
package com.jalnedex.edgehvac.core.rule;

public interface RuleI<T, R> {

    boolean matches(T input);

    R process(T input);
}
