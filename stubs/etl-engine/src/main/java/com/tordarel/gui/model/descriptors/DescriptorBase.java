// Stand-in for com.tordarel.gui.model.descriptors.DescriptorBase (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.model.descriptors;

public class DescriptorBase {
}
