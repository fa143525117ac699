/*
 * Capability tables that say, per mapping format, which editor features apply and which field
 * types a format may use. Every method follows one pattern: it creates an anonymous
 * IMappingFormatVisitor, lets format.visit invoke the callback for that format, and reads the
 * answer the callback stored. An anonymous class cannot assign a captured local, so the answer
 * travels through a one-element array or a final list. The methods share no state and may be
 * called in any order; a null format fails at the visit call.
 */
package com.garletia.mule.datamapper.ui.graph.format;

import com.garletia.mule.datamapper.ui.graph.IMappingFormatVisitor;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;
import com.garletia.mule.datamapper.ui.graph.MappingFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * Package-private and without fields; DefaultMappingFormatSupport creates it and supplies the
 * format to each method.
 */
class DefaultMappingFormatSupports {
    /**
     * True for XML, Map, JSON and Bean; false for Xls, CSV and fixed width.
     */
    public boolean supportTreeFormat(MappingFormat format) {
        // The array starts false, so if visit invokes no callback the method answers false; the
        // same holds for every boolean table below.
        final boolean[] result = new boolean[1];
        format.visit(new IMappingFormatVisitor() {

            public void visitXls(MappingFormat format) {
                result[0] = false;
            }


            public void visitXML(MappingFormat format) {
                result[0] = true;
            }


            public void visitMap(MappingFormat format) {
                result[0] = true;
            }


            public void visitJSON(MappingFormat format) {
                result[0] = true;
            }


            public void visitCSV(MappingFormat format) {
                result[0] = false;

            }


            public void visitBean(MappingFormat format) {
                result[0] = true;
            }


            public void visitFixedWidth(MappingFormat format) {
                result[0] = false;
            }


        });
        return result[0];
    }


    /**
     * Same split as supportTreeFormat: XML, Map, JSON and Bean true, the other three false.
     * DefaultMappingFormatSupport uses this answer for element mapping conditions.
     */
    public boolean supportFiltering(MappingFormat format) {
        final boolean[] result = new boolean[1];
        format.visit(new IMappingFormatVisitor() {

            public void visitXls(MappingFormat format) {
                result[0] = false;
            }


            public void visitXML(MappingFormat format) {
                result[0] = true;
            }


            public void visitMap(MappingFormat format) {
                result[0] = true;
            }


            public void visitJSON(MappingFormat format) {
                result[0] = true;
            }


            public void visitCSV(MappingFormat format) {
                result[0] = false;

            }


            public void visitBean(MappingFormat format) {
                result[0] = true;
            }


            public void visitFixedWidth(MappingFormat format) {
                result[0] = false;
            }


        });
        return result[0];
    }


    /**
     * Only Map and Bean answer true; XML and JSON, true in the two tables above, answer false
     * here.
     */
    public boolean supportRootCollections(MappingFormat format) {
        final boolean[] result = new boolean[1];
        format.visit(new IMappingFormatVisitor() {

            public void visitXls(MappingFormat format) {
                result[0] = false;
            }


            public void visitXML(MappingFormat format) {
                result[0] = false;
            }


            public void visitMap(MappingFormat format) {
                result[0] = true;
            }


            public void visitJSON(MappingFormat format) {
                result[0] = false;
            }


            public void visitCSV(MappingFormat format) {
                result[0] = false;
            }


            public void visitBean(MappingFormat format) {
                result[0] = true;
            }


            public void visitFixedWidth(MappingFormat format) {
                result[0] = false;
            }
        });

        return result[0];
    }


    /**
     * Nearly the inverse of the tree table: Map and Bean are the only formats answering false,
     * while Xls, CSV and fixed width, false above, answer true here.
     */
    public boolean supportFieldFormating(MappingFormat format) {
        final boolean[] result = new boolean[1];
        format.visit(new IMappingFormatVisitor() {

            public void visitXls(MappingFormat format) {
                result[0] = true;
            }


            public void visitXML(MappingFormat format) {
                result[0] = true;
            }


            public void visitMap(MappingFormat format) {
                result[0] = false;
            }


            public void visitJSON(MappingFormat format) {
                result[0] = true;
            }


            public void visitCSV(MappingFormat format) {
                result[0] = true;
            }


            public void visitBean(MappingFormat format) {
                result[0] = false;
            }


            public void visitFixedWidth(MappingFormat format) {
                result[0] = true;
            }


        });
        return result[0];
    }


    /**
     * True for XML, Map, JSON, CSV and fixed width; false only for Xls and Bean.
     */
    public boolean supportCreateFromOpposite(MappingFormat format) {
        final boolean[] result = new boolean[1];
        format.visit(new IMappingFormatVisitor() {

            public void visitXls(MappingFormat format) {
                result[0] = false;
            }


            public void visitXML(MappingFormat format) {
                result[0] = true;
            }


            public void visitMap(MappingFormat format) {
                result[0] = true;
            }


            public void visitJSON(MappingFormat format) {
                result[0] = true;
            }


            public void visitCSV(MappingFormat format) {
                result[0] = true;
            }


            public void visitBean(MappingFormat format) {
                result[0] = false;
            }


            public void visitFixedWidth(MappingFormat format) {
                result[0] = true;
            }


        });
        return result[0];
    }


    /**
     * Same values as supportCreateFromOpposite: Xls and Bean false, the other five true.
     */
    public boolean supportEditMetadata(MappingFormat format) {
        final boolean[] result = new boolean[1];
        format.visit(new IMappingFormatVisitor() {

            public void visitXls(MappingFormat format) {
                result[0] = false;
            }


            public void visitXML(MappingFormat format) {
                result[0] = true;
            }


            public void visitMap(MappingFormat format) {
                result[0] = true;
            }


            public void visitJSON(MappingFormat format) {
                result[0] = true;
            }


            public void visitCSV(MappingFormat format) {
                result[0] = true;
            }


            public void visitBean(MappingFormat format) {
                result[0] = false;
            }


            public void visitFixedWidth(MappingFormat format) {
                result[0] = true;
            }


        });
        return result[0];
    }


    /**
     * Package-private. Builds a new ArrayList on each call: Xls, CSV and fixed width receive the
     * factory's simple types, while XML, Map, JSON and Bean receive all its types. For example,
     * asking for CSV yields a list holding whatever getAllSimpleTypes returns. Because addAll
     * copies the elements into this list, the caller may add to or remove from the result without
     * touching the factory's collections. If visit invokes no callback, the list comes back empty.
     */
    List<IMetadataType> getSupportedFieldTypes(final MappingFormat format) {
        final List<IMetadataType> result = new ArrayList<IMetadataType>();
        format.visit(new IMappingFormatVisitor() {

            public void visitXls(MappingFormat format) {
                result.addAll(MetadataFieldTypeFactory.getAllSimpleTypes());
            }


            public void visitXML(MappingFormat format) {
                result.addAll(MetadataFieldTypeFactory.getAllTypes());
            }


            public void visitMap(MappingFormat format) {
                result.addAll(MetadataFieldTypeFactory.getAllTypes());
            }


            public void visitJSON(MappingFormat format) {
                result.addAll(MetadataFieldTypeFactory.getAllTypes());
            }


            public void visitCSV(MappingFormat format) {
                result.addAll(MetadataFieldTypeFactory.getAllSimpleTypes());
            }


            public void visitBean(MappingFormat format) {
                result.addAll(MetadataFieldTypeFactory.getAllTypes());
            }


            public void visitFixedWidth(MappingFormat format) {
                result.addAll(MetadataFieldTypeFactory.getAllSimpleTypes());
            }


        });
        return result;
    }


    /**
     * Every callback sets true, so the answer is true for any of the seven formats and false only
     * when visit invokes none. DefaultMappingFormatSupport exposes this answer as
     * supportOutputPropertiesEditor.
     */
    public boolean supportPropertiesEditor(MappingFormat format) {
        final boolean[] result = new boolean[1];
        format.visit(new IMappingFormatVisitor() {

            public void visitXls(MappingFormat format) {
                result[0] = true;
            }


            public void visitXML(MappingFormat format) {
                result[0] = true;
            }


            public void visitMap(MappingFormat format) {
                result[0] = true;
            }


            public void visitJSON(MappingFormat format) {
                result[0] = true;
            }


            public void visitCSV(MappingFormat format) {
                result[0] = true;
            }


            public void visitBean(MappingFormat format) {
                result[0] = true;
            }


            public void visitFixedWidth(MappingFormat format) {
                result[0] = true;
            }


        });
        return result[0];
    }
}
