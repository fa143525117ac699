/*
 * Loads plugin icons from this bundle and caches them in the JFace shared image registry, handing
 * out one lazily created instance through get(). Keys are the bundle's symbolic name followed by
 * the path, so each icon file is read once per key and the registry owns the resulting Image.
 * getErrorImage builds on getImageByPath by overlaying the workbench's field-error decoration on a
 * cached icon, and caches that composite too.
 */
package com.garletia.mule.datamapper.ui.utils;

import com.garletia.mule.datamapper.ui.Activator;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;

/**
 * 
 * This class is for get the DataMapper Images
 * 
 */ 
public class DataMapperImages {

	/**
	 * Size of the decorated error icons, matching the 16x16 plugin icons.
	 */
	private static final Point size = new Point(16, 16);

	/**
	 * Read during class initialization, so the class needs a running workbench before first use.
	 */
	private static final ImageDescriptor ERROR_IMAGE = PlatformUI
			.getWorkbench().getSharedImages()
			.getImageDescriptor("IMG_DEC_FIELD_ERROR");

	/**
	 * Constants are bundle-relative icon paths. The path is used verbatim in the cache key, so
	 * "icons/x" and "/icons/x" would get separate registry entries for the same file.
	 */
	public static final String RUN_EXEC = "icons/run_exec.png";

	public static final String FUNCTIONS = "icons/function_16x16.png";

	public static final String METADATA_ATTRIBUTE = "icons/attribute-16x16.png";
	public static final String METADATA_KEY_ATTRIBUTE = "icons/attribute_key-16x16.png";
	
	public static final String MAPPING_BW = "icons/datamapper-black-16x16.png";
	
	public static final String PREVIEW_BW = "icons/preview-16x16.png";
	
	public static final String SCRIPT_BW = "icons/script-16x16.png";

	public static final String CLEAR = "icons/clear-16x16.gif";
	
	public static final String XPATH = "icons/xpath-16x16.png";
	
	public static final String BEAN = "icons/bean-16x16.png";
	
	public static final String XML = "icons/xml-16x16.png";
	public static final String CSV = "icons/csv-16x16.png";
	public static final String MAP = "icons/map-16x16.png";
	public static final String EXCELL = "icons/excel-16x16.png";
	public static final String JSON = "icons/json-16x16.png";
	
	public static final String LOOKUP = "icons/lookup_table-16x16.png";
	
	public static final String NEW_DATAMAPPING = "icons/new-datamapper-16x16.png";
	
	public static final String PROPERTIES = "icons/properties-16x16.gif";
	
	public static final String SCRIPT_EDIT = "icons/script-edit-16x16.gif";
	
	public static final String SETTINGS = "icons/settings-16x16.png";
	public static final String SETTINGS_LOCKED = "icons/settings-locked-16x16.png";
	
	public static final String MOVE_UP = "icons/move_up_16x16.gif";
	public static final String MOVE_DOWN = "icons/move_down_16x16.gif";
	
	public static final String WIZARD = "icons/wizard.png";

	public static final String CREATE_FROM_FILE = "icons/create_from_file_16.png";
	public static final String CREATE_FROM_OPPOSITE = "icons/create_from_opposite_16.png";
	public static final String CREATE_FROM_RELOAD = "icons/create_from_reload_16.png";
	
	public static final String JAVA_FIELD = "/icons/field.gif";
	public static final String JAVA_CLASS = "/icons/class-16x16.gif";
	public static final String JAVA_ENUM  = "/icons/enum-16x16.gif";

	public static final String ATTRIBUTE_ELEMENT = "/icons/attribute_element.gif";
	public static final String ATTRIBUTE_LIST_ELEMENT = "/icons/attribute_list-16x16.gif";
	
	public static final String NODE_LIST = "/icons/3_blue_dots.gif";
	public static final String TEXT_NODE = "/icons/text_node.gif";
	public static final String MAP_ELEMENT = "/icons/map_element.gif";
	public static final String NODE = "/icons/blue_dot.png";
	
	public static final String SUCCESS = "/icons/success.png";
	public static final String ERROR = "/icons/error.png";
	public static final String PREVIEW_OPEN_FILE = "/icons/open-file.png";
	public static final String PREVIEW_NEW_FILE = "/icons/new-file.png";

	public static final String ELEMENT_LIST_DRAG = "icons/elementlist-drag-16x16.png";
	public static final String ATTRIBUTE_DRAG = "icons/attribute-drag-16x16.png";
	public static final String INFO = "icons/info.png";
	public static final String META_ATTR = "icons/attribute-16x16.png";
	public static final String ARGUMENT = "icons/argument-16x16.png";
	public static final String ELEMENT_LIST = "icons/elementlist-16x16.png";
	public static final String ELEMENT = "icons/element-16x16.gif";
	
	public static final String CHECKBOX_UNSELECTED = "icons/checkboxcleared.gif";
	public static final String CHECKBOX_SELECTED = "icons/checkboxselected.gif";
	
	public static final String DATA_MAPPER_CRASH = "icons/datamapper-noconfiguration-128x128.png";
	public static final String DATA_MAPPER_48_32 = "icons/datamapper-48x32.png";
	public static final String DATA_MAPPER_16_16 = "icons/datamapper-16x16.png";
	
	public static final String EDIT = "/icons/edit.gif";

	public static final String FILTER_ICON = "icons/hide-unrelated-elements-16x16-1.png";
	public static final String UN_FILTER_ICON = "icons/show-unrelated-elements-16x16-1.png";

	public static final String DATASOURCE = "icons/datasource.png";
	
	public static final String EXPAND_ALL_ICON = "icons/expand-all.gif";

	private static DataMapperImages instance = null;

	/**
	 * Creates the instance on first call; later calls return the same object.
	 */
	public static DataMapperImages get() {
		if (instance == null) {
			instance = new DataMapperImages();
		}

		return instance;
	}

	private DataMapperImages() {
	}

	/**
	 * 
	 * Obtains the error image decorated with an (X).
	 * 
	 */
	public Image getErrorImage(String imgKey) {
		// The suffix keeps the decorated icon apart from the plain one; unlike the other keys,
		// this one has no bundle-name prefix, only the given path.
		String decoratedImageId = imgKey + "_ERROR";

		Image image = JFaceResources.getImage(decoratedImageId);

		if (image == null) {
			Image imageByPath = getImageByPath(imgKey);
			// DecorationOverlayIcon reads the array as top-left, top-right, bottom-left,
			// bottom-right and underlay, so the error mark sits in the bottom-right corner.
			ImageDescriptor desc = new DecorationOverlayIcon(imageByPath,
					new ImageDescriptor[] { null, null, null, ERROR_IMAGE, null },
					size);

			// The composite is registered as a descriptor, and the registry turns it into an Image
			// on the next getImage call.
			JFaceResources.getImageRegistry().put(decoratedImageId, desc);

			image = JFaceResources.getImage(decoratedImageId);
		}

		return image;
	}

	public ImageDescriptor getImageDescriptor(String path) {
		Bundle bundle = Activator.getDefault().getBundle();
		// Uses the same key scheme as getImageByPath, so a descriptor and an image for one path
		// share one registry entry.
		String key = bundle.getSymbolicName() + path;
		ImageDescriptor desc = JFaceResources.getImageRegistry().getDescriptor(
				key);

		// Registered only when missing, so each key is put into the registry once.
		if (desc == null) {
			desc = ImageDescriptor.createFromURL(bundle.getEntry(path));
			JFaceResources.getImageRegistry().put(key, desc);
		}
		return desc;
	}

	/**
	 * Returns a registry-owned Image, creating it from the bundle entry on first request; callers
	 * must not dispose it.
	 */
	public Image getImageByPath(String path) {
		Bundle bundle = Activator.getDefault().getBundle();
		String key = bundle.getSymbolicName() + path;
		Image image = JFaceResources.getImage(key);

		if (image == null) {
			// The descriptor is built from the bundle entry for path, resolved against the bundle
			// root.
			JFaceResources.getImageRegistry().put(
					key,
					ImageDescriptor.createFromURL(bundle.getEntry(path)));
			image = JFaceResources.getImage(key);
		}
		return image;
	}
}
