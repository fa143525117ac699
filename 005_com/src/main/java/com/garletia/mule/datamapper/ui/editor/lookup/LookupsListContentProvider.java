// generated-own
package com.garletia.mule.datamapper.ui.editor.lookup;

public class LookupsListContentProvider implements org.eclipse.jface.viewers.IContentProvider {
}
