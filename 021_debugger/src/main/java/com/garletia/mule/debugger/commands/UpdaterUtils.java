package com.garletia.mule.debugger.commands;

import com.garletia.mule.debugger.response.FieldPath;
import com.garletia.mule.debugger.util.AttributeUpdater;
import com.garletia.mule.debugger.util.FieldUpdater;
import com.garletia.mule.debugger.util.PayloadUpdater;
import com.garletia.mule.debugger.util.VariableUpdater;

public class UpdaterUtils {

    /**
     * Picks how a change is written back, based on the path's root expression; any other root gets
     * an updater that keeps the FieldUpdater defaults.
     */
    public static FieldUpdater getUpdaterFor(FieldPath fieldPath) {

        String rootExpression = fieldPath.getRootExpression();
        if (rootExpression.equals("payload")) {
            return new PayloadUpdater();
        } else if (rootExpression.equals("vars")) {
            // For variables, the second path element is used as the variable name, so the path
            // must hold at least two elements or get(1) throws.
            return new VariableUpdater(fieldPath.getOrderedPathElements().get(1).getName());
        } else if (rootExpression.equals("attributes")) {
            return new AttributeUpdater();
        } else {
            return new FieldUpdater() {
            };
        }

    }

}
