/*
 * Combines two matchers with OR: evaluate asks the node to accept the left one and consults the
 * right only when left fails.
 */
package com.apptimize;

public class EitherCondition {
    protected TypeMatcher left, right;
    
    public EitherCondition(TypeMatcher left, TypeMatcher right) {
        this.left = left;
        this.right = right;
    }

    public boolean evaluate(EventNode source) {
        if (source.accept(this.left)) {
            return true;
        } else {
            return source.accept(this.right);
        }
    }
}
