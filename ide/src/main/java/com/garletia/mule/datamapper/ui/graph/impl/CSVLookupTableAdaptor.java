/*
 * Builds and maintains the fields of a lookup table from a CSV file. The file is read by a column
 * extractor and turned into lookup metadata. Its columns are re-parented onto the top-level record
 * of this adaptor's own metadata and added as lookup fields. The file location is kept as the
 * lookup table's file URL property, while line ending, quote character, quoting flag and delimiter
 * are kept on the root field of the metadata.
 */
package com.garletia.mule.datamapper.ui.graph.impl;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.FlatfileLookupTable;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.LookupTable;
import com.tordarel.gui.model.primitive.ExString;
import com.garletia.mule.datamapper.ui.Activator;
import com.garletia.mule.datamapper.ui.editor.metadata.TreeMetadataElement;
import com.garletia.mule.datamapper.ui.editor.metadata.action.FlatFileTreeMetadataGenerator;
import com.garletia.mule.datamapper.ui.editor.metadata.service.impl.CSVTreeMetadataExtractor;
import com.garletia.mule.datamapper.ui.graph.ICSVLookupTable;
import com.garletia.mule.datamapper.ui.graph.ILookupField;
import com.garletia.mule.datamapper.ui.graph.MetadataFactory;
import com.garletia.mule.datamapper.ui.graph.MetadataType;
import com.garletia.mule.datamapper.ui.utils.FilePathUtils;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import java.io.File;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.commons.io.FilenameUtils;

public class CSVLookupTableAdaptor extends LookupTableAdaptor implements ICSVLookupTable {

    public CSVLookupTableAdaptor(GraphMetadata metadata, LookupTable lookupTable) {
        super(metadata, lookupTable);
    }

    @Override
    public void setCSVFilePath(String csvFilePath) {

        File csvFile = new File(csvFilePath);
        // A path to a missing file is still stored below, but the fields stay as they were.
        if (csvFile.exists()) {
            // Old fields are removed once the new columns are extracted, otherwise the newly
            // extracted columns would be appended next to the previous ones.
            loadNewFields(csvFilePath, true);
        }

        // Stored in normalized form; getCSVFilePath returns this stored value, not the argument.
        String normalizedPAth = FilePathUtils.toNormalizedPath(csvFilePath);
        getLookupTable().setPropertyValue(FlatfileLookupTable.FILE_URL_PROPERTY, new ExString(normalizedPAth));
    }

    /**
     * Appends the file's columns to the existing fields without removing any.
     */
    public void loadNewFields(String csvFilePath) {
        loadNewFields(csvFilePath, false);
    }

    private void loadNewFields(String csvFilePath, boolean replaceFields) {
        try {
            // The column metadata is named after the file's base name, so a file "/data/codes.csv"
            // yields "codes".
            TreeMetadataElement suggestedInputMetadata = new CSVTreeMetadataExtractor().extract(new File(csvFilePath), new QName(FilenameUtils
                    .getBaseName(csvFilePath)));
            FlatFileTreeMetadataGenerator flatFileTreeMetadataGenerator = new FlatFileTreeMetadataGenerator(new MetadataFactory());
            List<GraphMetadata> generatedCSVMetadata = flatFileTreeMetadataGenerator
                    .generateCSVMetadata(suggestedInputMetadata, MetadataType.Lookup);
            // Clearing happens only after extraction and generation succeeded, so a failure there
            // leaves the previous fields in place.
            if (replaceFields) {
                cleanAllFields();
            }
            // The first field of this adaptor's metadata is taken as the top-level record, and it
            // receives the delimiter detected in the file.
            FieldMetadata toplevelRecord = (FieldMetadata) getMetadata().getFields().get(0);
            toplevelRecord.setPropertyValue("fieldDelimiter", new ExString(suggestedInputMetadata.getDelimiter().getFieldDelimiter()));
            List<FieldMetadata> childFields = TreeMetadataUtils.getFields(generatedCSVMetadata.get(0));
            for (FieldMetadata field : childFields) {
                // Each generated column is given this table's record as its parent before being
                // wrapped and added.
                field.setParentField(toplevelRecord);
                addField(new LookupFieldAdaptor(getLookupTable(), field, this));
            }
        } catch (Exception e) {
            Activator.logError("Failed to generate lookup metadata from CSV file " + csvFilePath, e);
            // Any failure is logged with the file path and rethrown unchecked, keeping the
            // original exception as the cause.
            throw new RuntimeException(e.getMessage(), e);
        }

    }

    public void cleanAllFields() {
        List<ILookupField> fields = getFields();
        for (ILookupField field : fields) {
            removeField(field);
        }

    }

    @Override
    public String getCSVFilePath() {
        ExString fileURL = (ExString) getLookupTable().getPropertyValue(FlatfileLookupTable.FILE_URL_PROPERTY);
        return fileURL.toString();
    }

    @Override
    public void setLineEnding(String lineEnding) {
        TreeMetadataUtils.getRootField(getMetadata()).setPropertyValue("recordDelimiter", new ExString(lineEnding));
    }

    @Override
    public String getLineEnding() {
        return ((ExString) TreeMetadataUtils.getRootField(getMetadata()).getPropertyValue("recordDelimiter")).toString();
    }

    @Override
    public void setQuoteChar(String lineEnding) {
        TreeMetadataUtils.getRootField(getMetadata()).setPropertyValue("quoteChar", new ExString(lineEnding));
    }

    @Override
    public String getQuoteChar() {
        ExString propertyValue = (ExString) TreeMetadataUtils.getRootField(getMetadata()).getPropertyValue("quoteChar");
        if (propertyValue == null)
            return "";
        return propertyValue.toString();
    }

    @Override
    public void isQuoted(boolean isQuoted) {
        // The flag is stored as the text "true" or "false", which isQuoted parses back.
        TreeMetadataUtils.getRootField(getMetadata()).setPropertyValue("quotedStrings", new ExString(Boolean.toString(isQuoted)));
    }

    @Override
    public boolean isQuoted() {

        ExString propertyValue = (ExString) TreeMetadataUtils.getRootField(getMetadata()).getPropertyValue("quotedStrings");
        if (propertyValue == null)
            return false;
        // A missing flag or any text other than "true" (case ignored) reads as false.
        return Boolean.parseBoolean(propertyValue.toString());

    }
}
