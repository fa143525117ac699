// generated-own
package com.garletia.mule.datamapper.ui.editor.lookup;

public class SimpleLookupContentProvider implements org.eclipse.jface.viewers.IContentProvider {
}
