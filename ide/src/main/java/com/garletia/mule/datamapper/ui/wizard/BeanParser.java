package com.garletia.mule.datamapper.ui.wizard;

/**
 * The engine's bean schema parser under the name the editor's wizards use: it expands a schema
 * object with the types its properties refer to.
 */
public class BeanParser extends com.welvatec.tordarel.component.tree.bean.schema.generator.BeanParser {
}
