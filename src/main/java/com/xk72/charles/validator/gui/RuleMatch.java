package com.xk72.charles.validator.gui;

import com.xk72.charles.model.ModelNode;

/** The validation counts of the transactions below a host or path. */
final class RuleMatch extends ValidatorSummaryViewer {
    RuleMatch(ValidatorSessionFrame frame) {
        super(frame);
    }

    void setModelNode(ModelNode node) {
        // One node is passed on as a one-element array.
        setModelNodes(new ModelNode[]{node});
    }
}
