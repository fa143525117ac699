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
            // The path is vars/<entry index>/value/..., so none of its elements is a variable name;
            // the updater is handed the whole updated variables map.
            return new VariableUpdater();
        } else if (rootExpression.equals("attributes")) {
            return new AttributeUpdater();
        } else {
            return new FieldUpdater() {
            };
        }

    }

}
