/*
 * Exposes the PatternEditPart that a component works with.
 */
package com.garletia.mule.datamapper.ui.wizard;

import org.mule.tooling.messageflow.editpart.PatternEditPart;

public interface IPatternEditorPartAccessor {

	PatternEditPart getPatternEditPart();

}
