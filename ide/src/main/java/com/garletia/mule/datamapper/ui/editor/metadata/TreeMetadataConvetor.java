/*
 * Declares an empty public class with no fields or methods.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

public class TreeMetadataConvetor {
}
