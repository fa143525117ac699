// generated-own
package com.garletia.mule.datamapper.ui.preview.json;

public class JsonTreeLabelProvider implements org.eclipse.jface.viewers.IBaseLabelProvider {
}
