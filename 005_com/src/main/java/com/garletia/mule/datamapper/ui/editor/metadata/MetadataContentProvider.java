// generated-own
package com.garletia.mule.datamapper.ui.editor.metadata;

public class MetadataContentProvider implements org.eclipse.jface.viewers.IContentProvider {
}
