// generated-own
package com.garletia.mule.datamapper.ui.editor.association;

public class MetadataAssociationContentProvider implements org.eclipse.jface.viewers.IContentProvider {
}
