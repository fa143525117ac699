/*
 * Defines the built-in data formats a mapping side can use, one enum constant each. Each constant
 * supplies reader and writer component type strings, a display label, file dialog filters, an icon
 * and a visitor callback. Several constants share component types, so format-specific behavior
 * goes through visit, which sends each constant to its own visitor method. The lookup id is the
 * constant name, while fromLabel matches the display label, so the two keys differ for FIXED_WIDTH
 * ("Fixed Width") and JAVA ("Pojo"). getFactory wraps the constant in a new
 * DefaultMappingFormatFactory on every call.
 */
package com.garletia.mule.datamapper.ui.graph;

import com.garletia.mule.datamapper.ui.graph.format.DefaultMappingFormatFactory;
import com.garletia.mule.datamapper.ui.utils.DataMapperImages;
import com.welvatec.tordarel.component.JsonReader;
import com.welvatec.tordarel.component.SpreadsheetReader;
import com.welvatec.tordarel.component.SpreadsheetWriter;

import org.eclipse.swt.graphics.Image;

public enum MappingFormat implements IMappingFormat {

	/**
	 * The comma separated text file format
	 */
	CSV {
		// CSV and FIXED_WIDTH return the same reader and writer types, so the component type alone
		// cannot tell them apart; only visit separates them.
		@Override
		public String getReaderType() {
			return "DATA_READER";
		}

		@Override
		public String getWriterType() {
			return "DATA_WRITER";
		}

		@Override
		public void visit(IMappingFormatVisitor visitor) {
			visitor.visitCSV(this);
		}

		@Override
		public String getLabel() {
			return "CSV";
		}

		@Override
		public String[] getFileExtensions() {
			// Extensions and filter names are paired by index, so both arrays must keep the same
			// length and order; here "*.csv" goes with "CSV" and "*.*" with ALL_FILES.
			return new String[] { "*.csv", "*.*" };
		}

		@Override
		public String[] getFileFilterNames() {
			return new String[] { "CSV", ALL_FILES };
		}
		
		@Override
		public Image getIcon() {
		    return DataMapperImages.get().getImageByPath("icons/csv-16x16.png");
		}

	},
	/**
	 * Fixed-width files have no dedicated extension, so the only filter offered is the all-files
	 * one, and the CSV icon is reused.
	 */
	FIXED_WIDTH {
		@Override
		public String getReaderType() {
			return "DATA_READER";
		}

		@Override
		public String getWriterType() {
			return "DATA_WRITER";
		}

		@Override
		public void visit(IMappingFormatVisitor visitor) {
			visitor.visitFixedWidth(this);
		}

		@Override
		public String getLabel() {
			return "Fixed Width";
		}

		@Override
		public String[] getFileExtensions() {
			return new String[] { "*.*" };
		}

		@Override
		public String[] getFileFilterNames() {
			return new String[] { ALL_FILES };
		}

		@Override
		public Image getIcon() {
			return DataMapperImages.get().getImageByPath("icons/csv-16x16.png");
		}

	},

	/**
	 * The XML mapping format
	 */
	XML {
		@Override
		public String getReaderType() {
			return "XML_READER";
		}

		@Override
		public String getWriterType() {
			return "EXT_XML_WRITER";
		}

		@Override
		public void visit(IMappingFormatVisitor visitor) {
			visitor.visitXML(this);
		}

		@Override
		public String getLabel() {
			return "XML";
		}

		@Override
		public String[] getFileExtensions() {
			return new String[] { "*.xml", "*.*" };
		}

		@Override
		public String[] getFileFilterNames() {
			return new String[] { "XML", ALL_FILES };
		}
		
		@Override
		public Image getIcon() {
		    return DataMapperImages.get().getImageByPath("icons/xml-16x16.png");
		}

	},

	/**
	 * The JAVA Bean mapping format
	 */
	JAVA {
		@Override
		public String getReaderType() {
			return "BEAN_READER";
		}

		@Override
		public String getWriterType() {
			return "BEAN_WRITER";
		}

		@Override
		public void visit(IMappingFormatVisitor visitor) {
			visitor.visitBean(this);
		}

		@Override
		public String getLabel() {
			// The label differs from the constant name, so fromLabel("Pojo") finds this constant
			// while fromLabel("JAVA") returns null.
			return "Pojo";
		}

		@Override
		public String[] getFileExtensions() {
			return new String[] { "*.groovy", "*.*" };
		}

		@Override
		public String[] getFileFilterNames() {
			return new String[] { "Groovy File", ALL_FILES };
		}
		
        @Override
        public Image getIcon() {
            return DataMapperImages.get().getImageByPath("icons/bean-16x16.png");
        }

	},

	/**
	 * The JSON mapping format
	 */
	JSON {
		@Override
		public String getReaderType() {
			return JsonReader.COMPONENT_TYPE;
		}

		@Override
		public String getWriterType() {
			return "JSON_WRITER";
		}

		@Override
		public void visit(IMappingFormatVisitor visitor) {
			visitor.visitJSON(this);
		}

		@Override
		public String getLabel() {
			return "JSON";
		}

		@Override
		public String[] getFileExtensions() {
			// One filter entry holds two patterns separated by a semicolon, so the array still has
			// two entries to pair with the two names below.
			return new String[] { "*.json;*.js", "*.*" };
		}

		@Override
		public String[] getFileFilterNames() {
			return new String[] { "JSON", ALL_FILES };
		}
		
        @Override
        public Image getIcon() {
		    return DataMapperImages.get().getImageByPath("icons/json-16x16.png");
        }

	},

	/**
	 * The Java Map mapping format
	 */
	MAP {
		@Override
		public String getReaderType() {
			return "BEAN_READER";
		}

		@Override
		public String getWriterType() {
			return "MAP_WRITER";
		}

		@Override
		public void visit(IMappingFormatVisitor visitor) {
			visitor.visitMap(this);
		}

		@Override
		public String getLabel() {
			return "Map<k,v>";
		}

		@Override
		public String[] getFileExtensions() {
			return new String[] { "*.groovy", "*.*" };
		}

		@Override
		public String[] getFileFilterNames() {
			return new String[] { "Groovy", ALL_FILES };
		}
		
		@Override
		public Image getIcon() {
		    return DataMapperImages.get().getImageByPath("icons/map-16x16.png");
		}
	},

	/**
	 * The microsoft Excel format
	 */
	XLS {
		@Override
		public String getReaderType() {
			return SpreadsheetReader.COMPONENT_TYPE;
		}

		@Override
		public String getWriterType() {
			return SpreadsheetWriter.COMPONENT_TYPE;
		}

		@Override
		public void visit(IMappingFormatVisitor visitor) {
			visitor.visitXls(this);
		}

		@Override
		public String getLabel() {
			return "MS Excel";
		}

		@Override
		public String[] getFileExtensions() {
			return new String[] { "*.xls", "*.xlsx", "*.*" };
		}

		@Override
		public String[] getFileFilterNames() {
			return new String[] { "MS Excel", "MS Excel OOXML", ALL_FILES };
		}
		
		@Override
		public Image getIcon() {
			return DataMapperImages.get().getImageByPath("icons/excel-16x16.png");
		}

	};

	/**
	 * Scans constants in declaration order with a case-sensitive equals against getLabel and
	 * returns the first match. An unknown label, null, or the label of a non-enum format such as
	 * "Connector" all give null.
	 */
	public static MappingFormat fromLabel(String string) {
		for (MappingFormat mappingFormat : values()) {
			if (mappingFormat.getLabel().equals(string)) {
				return mappingFormat;
			}
		}
		return null;
	}

	/**
	 * To filter all files
	 */
	private static final String ALL_FILES = "All Files (*.*)";

	/**
	 * Reading support is inferred only from getReaderType returning non-null, and writing support
	 * likewise from getWriterType.
	 */
	public boolean supportReading() {
		if (getReaderType() != null) {
			return true;
		}
		return false;
	}

	public boolean supportWriting() {
		if (getWriterType() != null) {
			return true;
		}
		return false;
	}

	/**
	 * No constant overrides these two methods, so every constant uses "fileURL" for both the
	 * source and the target property.
	 */
	public String getSourcePropertyName() {
		return "fileURL";
	}

	public String getTargetPropertyName() {
		return "fileURL";
	}

	public abstract String getReaderType();

	public abstract String getWriterType();

	public abstract void visit(IMappingFormatVisitor visitor);
	
	@Override
	public abstract String getLabel();
	
    public abstract String[] getFileExtensions();
    
    public abstract String[] getFileFilterNames();

	private static final String FILE_URL_PROPERTY = "fileURL";

	@Override
	public IMappingFormatFactory getFactory() {
		return new DefaultMappingFormatFactory(this);
	}

	/**
	 * MappingFormatManager.searchFormatById compares against this value, so renaming a constant
	 * changes its lookup id.
	 */
	@Override
	public String getId() {
		return name();
	}

}
