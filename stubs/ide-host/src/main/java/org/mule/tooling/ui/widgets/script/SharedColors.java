// generated
// Stand-in for org.mule.tooling.ui.widgets.script.SharedColors (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.ui.widgets.script;

public abstract class SharedColors implements org.eclipse.jface.text.source.ISharedTextColors {
}
