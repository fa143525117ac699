// Stand-in for com.tordarel.gui.editors.transform.model.TransformMappingModelTE (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.editors.transform.model;

public class TransformMappingModelTE {
}
