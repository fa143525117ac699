// generated-own
package com.garletia.mule.datamapper.ui.preview.bean;

public class JavaBeanLabelProvider implements org.eclipse.jface.viewers.IBaseLabelProvider {
}
