/*
 * A properties editor that exposes its widget and saves edits into a compound command.
 */
package com.garletia.mule.datamapper.ui.editor.properties;

import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.swt.widgets.Composite;

public interface IMappingFormatPropertiesEditor
{
    Composite asComposite();

    boolean save(CompoundCommand command);
}
