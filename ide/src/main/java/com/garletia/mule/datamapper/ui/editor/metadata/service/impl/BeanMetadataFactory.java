/*
 * Turns a bean schema tree into a flat list of graph metadata records by a depth-first walk that
 * creates nodes through the tree metadata factory. Each referenced Java type is loaded. Types
 * found in TYPES become fields, other beans expand into their children, collections become list
 * records, and maps become list records with key and value children. All calls share one result
 * list and one stack of Java type names on the current path, and the preference recursion limit is
 * checked against that stack. Each node polls the progress monitor, and a class that cannot be
 * loaded aborts the walk.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.service.impl;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.DataMapperPreferences;
import com.garletia.mule.datamapper.ui.editor.metadata.model.XPath;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;
import com.garletia.mule.datamapper.ui.graph.ListMetadataType;
import com.garletia.mule.datamapper.ui.graph.SimpleMetadataFieldType;
import com.welvatec.tordarel.component.tree.bean.schema.model.SchemaCollection;
import com.welvatec.tordarel.component.tree.bean.schema.model.SchemaMap;
import com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject;
import com.welvatec.tordarel.component.tree.bean.schema.model.TypedObject;
import com.welvatec.tordarel.component.tree.bean.schema.model.TypedObjectRef;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.CancellationException;

import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

import org.eclipse.core.runtime.IProgressMonitor;

public class BeanMetadataFactory {

	private ITreeMetadataFactory treeMetadataFactory;

	private DataMapperPreferences preferences;

	public BeanMetadataFactory(ITreeMetadataFactory treeMetadataFactory, DataMapperPreferences preferences) {
		this.treeMetadataFactory = treeMetadataFactory;
		this.preferences = preferences;
	}

	/**
	 * Starts with no parent and no XPath, so the first node becomes a root record; returns the
	 * list the walk appended to.
	 */
	public List<GraphMetadata> createMetadataFromSchema(SchemaObject schema,
			ClassLoader classLoader, IProgressMonitor progressMonitor) {
		List<GraphMetadata> result = new ArrayList<GraphMetadata>();
		return createMetadataFromSchema(null, null, schema, classLoader,
				result, new Stack<String>(), progressMonitor);
	}

	private List<GraphMetadata> createMetadataFromSchema(
			GraphMetadata parent,
			XPath parentXPath,
			SchemaObject schema, ClassLoader classLoader,
			List<GraphMetadata> result, Stack<String> recursive,
			IProgressMonitor progressMonitor) {
		// An unnamed schema object falls back to its default name; its XPath is the parent's XPath
		// plus that name.
		String name = getName(schema);
		XPath xpath = new XPath(parentXPath, new QName(name), null);
		return createMetadataFromSchema(parent, parentXPath, schema,
				classLoader, result, recursive, name, xpath, progressMonitor);
	}

	private List<GraphMetadata> createMetadataFromSchema(
			GraphMetadata parent,
			XPath parentXPath,
			SchemaObject schema, ClassLoader classLoader,
			List<GraphMetadata> result,
			Stack<String> recursive, String name, XPath xpath, IProgressMonitor progressMonitor) {

		// Checked on every node, so cancelling stops a long walk with a CancellationException.
		if (progressMonitor.isCanceled()) {
				throw new CancellationException();
			}
		QName qName = new QName(name);
		if (schema instanceof TypedObjectRef) {
			TypedObjectRef objectRef = (TypedObjectRef) schema;
			TypedObject typedObject = objectRef.getTypedObject();
			// With no parent this is the top of the tree: a record is created and the type's
			// properties hang off it.
			if (parent == null) {
				String javaTypeString = objectRef.toJavaTypeString();

				Class<?> forName = null;
				try {
					forName = loadClass(classLoader, javaTypeString);
				} catch (ClassNotFoundException e) {

					throw new RuntimeException(e);
				}
				String simpleName = forName.getSimpleName();
				int packageIndex = simpleName.lastIndexOf('.');
				if (packageIndex > 0) {
					simpleName.substring(packageIndex);
				}
				// The node is created under the schema name as its QName and then renamed to the
				// class's simple name.
				GraphMetadata rootNode = treeMetadataFactory.createSimpleMetadata(parent,
						parentXPath, qName);
				rootNode.setName(simpleName);
				result.add(rootNode);

				// The root type is not pushed on the recursion stack, so only nested occurrences
				// of it count toward the limit.
				SchemaObject[] children = typedObject.getChildren();
				if (children != null) {
					for (SchemaObject schemaObject : children) {
						createMetadataFromSchema(rootNode, xpath,
								schemaObject, classLoader, result, recursive, progressMonitor);
					}
				} else {
					// A root without children is a plain value such as a String and gets a single
					// text() field of the mapped type; an unmapped type leaves the root empty.
					if (TYPES.containsKey(forName)) {
						treeMetadataFactory.addField(rootNode,
								xpath, new QName("text()"),
								TYPES.get(forName));
					}
				}
			} else {

				String javaTypeString = objectRef.toJavaTypeString();
				Class<?> forName = null;
				try {
					forName = loadClass(classLoader, javaTypeString);
					// A mapped class becomes a named field on the existing parent record at the
					// parent's XPath, not a new node.
					if (TYPES.containsKey(forName)) {
						treeMetadataFactory.addField(parent, parentXPath,
								new QName(name),
								TYPES.get(forName));
					} else {
						// Pushing before the check means the count includes this occurrence: with
						// a limit of 1, a first nested Address expands (1 hit) and an Address
						// inside it is skipped (2 hits).
						recursive.push(javaTypeString);
						if (validateRecursive(javaTypeString, recursive)) {
							// A nested bean's children go onto the same parent record; only their
							// XPath, extended by this object's name, tells them apart.
							SchemaObject[] children = typedObject.getChildren();
							if (children != null) {
								for (SchemaObject schemaObject : children) {
									createMetadataFromSchema(parent, xpath,
											schemaObject, classLoader, result,
											recursive, progressMonitor);
								}
							}
						}
						// Popped whether or not the children were expanded, so after this call the
						// stack again holds only the ancestors' types.
						recursive.pop();
					}
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				}

			}
		} else if (schema instanceof SchemaCollection) {
			SchemaCollection schemaCollection = (SchemaCollection) schema;
			SchemaObject item = schemaCollection.getItem();
			// Only collections whose item is a type reference produce anything; other item kinds
			// add nothing.
			if (item instanceof TypedObjectRef) {
				TypedObjectRef itemObjectRef = (TypedObjectRef) item;

				String javaTypeString = itemObjectRef.toJavaTypeString();
				try {
					Class<?> forName = loadClass(classLoader, javaTypeString);
					if (TYPES.containsKey(forName)) {
						// A top-level collection of simple values becomes a list record holding
						// one text() field; parent and XPath are moved down to the new record
						// first.
						if (parent == null) {
							GraphMetadata rootNode = treeMetadataFactory
									.createListMetadata(parent, parentXPath,
											qName);
							result.add(rootNode);
							parent = rootNode;
							parentXPath = new XPath(parentXPath, qName, null);
							treeMetadataFactory.addField(parent,
									parentXPath, new QName(
											"text()"), TYPES
											.get(forName));
						} else {
							IMetadataType fieldType = TYPES.get(forName);
							// A nested simple collection becomes a list-typed field on the parent,
							// so a List of Integer gives ListMetadataType(Integer); an item mapped
							// to Byte stays a plain Byte field.
							if (fieldType != SimpleMetadataFieldType.Byte) {
								fieldType = new ListMetadataType(fieldType);
							}
							treeMetadataFactory.addField(parent,
									parentXPath, new QName(name),
									fieldType);
						}
					} else {
						// As in the single-object branch, the item type is pushed here, so the
						// collection type counts toward its own recursion limit.
						recursive.push(javaTypeString);
						if (validateRecursive(javaTypeString, recursive)) {
							GraphMetadata rootNode = treeMetadataFactory
									.createListMetadata(parent, parentXPath,
											qName);
							result.add(rootNode);
							SchemaObject[] children = schemaCollection
									.getChildren();
							// The collection's children get this XPath both as their parent path
							// and as their own, so their fields sit directly under the collection
							// path and not under a child name.
							XPath collectionXPath = new XPath(parentXPath,
									qName, null);
							for (SchemaObject schemaObject : children) {
								createMetadataFromSchema(
										rootNode,
										collectionXPath,
										schemaObject,
										classLoader,
										result,
										recursive,
										getName(schemaObject),
										collectionXPath, progressMonitor);
							}
						}
						recursive.pop();
					}

				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				}
			}
		} else if (!(schema instanceof TypedObject) && schema instanceof SchemaMap) {
			SchemaMap schemaMap = (SchemaMap) schema;
			SchemaObject key = schemaMap.getKey();
			SchemaObject value = schemaMap.getValue();
			GraphMetadata rootNode = treeMetadataFactory.createListMetadata(parent,
					parentXPath, qName);
			result.add(rootNode);
			XPath rootNodeXPath = new XPath(parentXPath, qName, null);
			String keyName = "key";
			XPath keyXpath = new XPath(rootNodeXPath, new QName(keyName),
					null);
			createMetadataFromSchema(rootNode, rootNodeXPath, key, classLoader, result, recursive, keyName, keyXpath, progressMonitor);
			String valueName = "value";
			XPath valueXpath = new XPath(rootNodeXPath, new QName(valueName), null);	
			createMetadataFromSchema(rootNode, rootNodeXPath, value, classLoader, result, recursive, valueName, valueXpath, progressMonitor);
		}
		// The same list instance is appended to at every level, which is why the recursive calls'
		// return values are ignored.
		return result;

	}

	public String getName(SchemaObject schema) {
		String name = schema.getName();
		// The explicit name wins; the default name covers schema objects that have none.
		if (name == null) {
			name = schema.getDefaultName();
		}
		return name;
	}

	/**
	 * Same counting rule as the XML processors' guard, but by string equality of Java type names:
	 * expansion is allowed while hits stay at or below the preference limit.
	 */
	private boolean validateRecursive(String javaTypeString,
			Stack<String> recursive) {
		int hits = 0;
		for (String className : recursive) {
			if (className.equals(javaTypeString)) {
				hits++;
			}
		}
		if (preferences.getMaxLevelOfRecursion() >= hits) {
			return true;
		}
		return false;
	}

	public Class<?> loadClass(ClassLoader classLoader, String javaTypeString)
			throws ClassNotFoundException {
		Class<?> forName;
		// Class.forName cannot load primitive keywords such as int, so those come from
		// JAVA_PRIMITIVE_TYPES instead.
		if (JAVA_PRIMITIVE_TYPES.containsKey(javaTypeString)) {
			forName = JAVA_PRIMITIVE_TYPES.get(javaTypeString);
		} else {
			// With initialize set to true, loading runs the class's static initializers in the
			// given class loader.
			forName = Class.forName(javaTypeString, true, classLoader);
		}
		// Enums are treated as String, so they resolve to a String field through TYPES.
		if (forName.isEnum()) {
			forName = String.class;
		}
		return forName;
	}

	private static final HashMap<Class<?>, SimpleMetadataFieldType> TYPES = getMappingTypes();
	/**
	 * Keyed by primitive keyword, giving the primitive Class objects that TYPES also uses as keys.
	 */
	private static final HashMap<String, Class<?>> JAVA_PRIMITIVE_TYPES = getPrimitiveTypes();

	/**
	 * Boxed and primitive forms map to the same field type, and Object maps to String, so an
	 * Object-typed property becomes a String field.
	 */
	private static HashMap<Class<?>, SimpleMetadataFieldType> getMappingTypes() {
		HashMap<Class<?>, SimpleMetadataFieldType> ret = new HashMap<Class<?>, SimpleMetadataFieldType>();
		ret.put(Boolean.class, SimpleMetadataFieldType.Boolean);
		ret.put(Character.class, SimpleMetadataFieldType.String);
		ret.put(String.class, SimpleMetadataFieldType.String);
		ret.put(URL.class, SimpleMetadataFieldType.String);
		ret.put(Byte.class, SimpleMetadataFieldType.Byte);
		ret.put(Short.class, SimpleMetadataFieldType.Integer);
		ret.put(Integer.class, SimpleMetadataFieldType.Integer);
		ret.put(Long.class, SimpleMetadataFieldType.Long);
		ret.put(Float.class, SimpleMetadataFieldType.Number);
		ret.put(Double.class, SimpleMetadataFieldType.Number);
		ret.put(BigDecimal.class, SimpleMetadataFieldType.Decimal);
		ret.put(BigInteger.class, SimpleMetadataFieldType.Integer);
		ret.put(Date.class, SimpleMetadataFieldType.Date);
		ret.put(java.sql.Date.class, SimpleMetadataFieldType.Date);
		ret.put(Time.class, SimpleMetadataFieldType.Date);
		ret.put(Timestamp.class, SimpleMetadataFieldType.Date);

		ret.put(boolean.class, SimpleMetadataFieldType.Boolean);
		ret.put(Character.TYPE, SimpleMetadataFieldType.String);
		ret.put(Byte.TYPE, SimpleMetadataFieldType.Byte);
		ret.put(Short.TYPE, SimpleMetadataFieldType.Integer);
		ret.put(Integer.TYPE, SimpleMetadataFieldType.Integer);
		ret.put(Long.TYPE, SimpleMetadataFieldType.Long);
		ret.put(Float.TYPE, SimpleMetadataFieldType.Number);
		ret.put(Double.TYPE, SimpleMetadataFieldType.Number);

		// All three calendar classes map to Calendar, while the java.util and java.sql date and
		// time classes above map to Date.
		ret.put(XMLGregorianCalendar.class, SimpleMetadataFieldType.Calendar);
		ret.put(GregorianCalendar.class, SimpleMetadataFieldType.Calendar);
		ret.put(Calendar.class, SimpleMetadataFieldType.Calendar);

		ret.put(Object.class, SimpleMetadataFieldType.String);
		return ret;
	}

	private static HashMap<String, Class<?>> getPrimitiveTypes() {
		HashMap<String, Class<?>> ret = new HashMap<String, Class<?>>();
		ret.put("boolean", Boolean.TYPE);
		ret.put("char", Character.TYPE);
		ret.put("byte", Byte.TYPE);
		ret.put("short", Short.TYPE);
		ret.put("int", Integer.TYPE);
		ret.put("long", Long.TYPE);
		ret.put("float", Float.TYPE);
		ret.put("double", Double.TYPE);
		return ret;
	}

}
