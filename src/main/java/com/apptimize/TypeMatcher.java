/*
 * Visitor with one boolean-returning visit overload for each of eight parameter types.
 */
package com.apptimize;

public interface TypeMatcher
{
    boolean visit(ExperimentState experimentState);
    boolean visit(Condition condition);
    boolean visit(Goal goal);
    boolean visit(Experiment experiment);
    boolean visit(Record variant);
    boolean visit(FlagDefinition eventBatch);
    boolean visit(Flags flags);
    boolean visit(RuleDefinition ruleDefinition);
}
