// generated-own
package com.garletia.mule.datamapper.ui.editor.association;

public class AbstractAssignment {
}
