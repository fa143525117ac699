// generated-own
package com.garletia.mule.datamapper.ui.preview.bean;

public class JavaBeanContentProvider implements org.eclipse.jface.viewers.IContentProvider {
}
