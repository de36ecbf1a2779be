package com.apptimize;

import java.util.List;

class StyleCollectingVisitor extends RuleVisitor {
    final List<StateGroup> styles;
    final ExperimentState experimentState;

    StyleCollectingVisitor(ExperimentState experimentState, List<StateGroup> styleList) {
        this.experimentState = experimentState;
        this.styles = styleList;
    }

    @Override
    public boolean collectStyles(Flags styledRecords) {
        styledRecords.collectInto(this.styles);
        return true;
    }

    @Override
    public boolean collectStyle(RuleDefinition styledRecord) {
        this.styles.add(styledRecord.toGroup());
        return true;
    }
}
