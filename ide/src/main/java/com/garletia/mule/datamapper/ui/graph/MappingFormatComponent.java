/*
 * Declares an empty class with no fields or methods of its own.
 */
package com.garletia.mule.datamapper.ui.graph;

public class MappingFormatComponent {

}
