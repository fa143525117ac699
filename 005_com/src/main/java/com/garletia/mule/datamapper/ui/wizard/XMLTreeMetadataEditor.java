// generated-own
package com.garletia.mule.datamapper.ui.wizard;

public class XMLTreeMetadataEditor {
}
