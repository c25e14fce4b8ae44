package com.xk72.charles.validator;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeCollector;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;

/** Counts of the validator transactions below some nodes. */
public class ValidatorStatistics {
    /**
     * complete is valid + invalid + failed; total - complete gives the transactions still pending.
     */
    private int total, complete, valid, invalid, failed, warnings, errors;

    public void addSession(Session session) {
        addNodes(new ModelNode[]{session});
    }

    public void addNodes(ModelNode[] nodes) {
        for (Transaction t : new NodeCollector().collect(nodes)) {
            // Only validator transactions are counted; all others are skipped.
            if (t instanceof ValidatorTransaction) {
                ValidatorTransaction v = (ValidatorTransaction) t;
                total++;
                if (v.isComplete()) {
                    complete++;
                    // Failure is checked first, so a failed transaction never counts as invalid.
                    if (v.isFailed()) {
                        failed++;
                    } else if (v.isValid()) {
                        valid++;
                    } else {
                        invalid++;
                    }
                }
                // Counts add up over every call, so adding the same session twice counts it twice.
                warnings += v.getWarningCount();
                errors += v.getErrorCount();
            }
        }
    }

    public int getTotalCount() {
        return total;
    }

    public int getCompleteCount() {
        return complete;
    }

    public int getValidCount() {
        return valid;
    }

    public int getInvalidCount() {
        return invalid;
    }

    public int getFailedCount() {
        return failed;
    }

    public int getWarningCount() {
        return warnings;
    }

    public int getErrorCount() {
        return errors;
    }
}
