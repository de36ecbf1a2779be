package com.apptimize;

public class EitherCondition extends Condition {
    protected TypeMatcher left, right;
    
    public EitherCondition(TypeMatcher left, TypeMatcher right) {
        this.left = left;
        this.right = right;
    }

    @Override
    public boolean evaluate(EventSource source) {
        if (source.matches(this.left)) {
            return true;
        } else {
            return source.matches(this.right);
        }
    }
}
