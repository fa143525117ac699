/*
 * Turns static type definitions into a mapping format, or into a schema object tree that is then
 * expanded with referenced types and serialized. Both conversions run a visitor over the type's
 * kind. An anonymous class can only use effectively final locals, so each visitor writes into a
 * small holder object, which is read once visit returns. Generics recurse: a map uses two generics
 * for key and value, a collection uses one.
 */
package org.garletia.mule.metadata;

import com.garletia.mule.datamapper.ui.graph.IMappingFormat;
import com.garletia.mule.datamapper.ui.graph.MappingFormat;
import com.welvatec.tordarel.component.tree.bean.schema.generator.BeanParser;
import com.welvatec.tordarel.component.tree.bean.schema.generator.PropertyResolutionStrategy;
import com.welvatec.tordarel.component.tree.bean.schema.model.SchemaCollection;
import com.welvatec.tordarel.component.tree.bean.schema.model.SchemaMap;
import com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject;
import com.welvatec.tordarel.component.tree.bean.schema.model.TypedObject;
import com.welvatec.tordarel.component.tree.bean.schema.model.TypedObjectRef;
import com.welvatec.tordarel.component.tree.bean.schema.util.SchemaObjectWriter;

import java.net.URL;

import javax.xml.transform.TransformerException;

import org.aldetec.util.compile.ClassLoaderUtils;
import org.mule.tooling.metadata.staticTypes.ITypeVisitor;
import org.mule.tooling.metadata.staticTypes.Type;
import org.mule.tooling.metadata.staticTypes.TypeDefinition;

public class TypeDefinitionHelper {

	/**
	 * POJO gives JAVA; string, primitive, enum, void and unknown give null; a collection with one
	 * generic takes its element's format, e.g. a list of a POJO type gives JAVA.
	 */
	public static IMappingFormat getMappingFormatFor(final TypeDefinition typeDef) {
		Type type = typeDef.getType();
		final MappingFormatHolder mappingHolder = new MappingFormatHolder();
		
		type.visit(new ITypeVisitor() {
			public void visitVoid(){}
			public void visitUnknown() {}
			public void visitString() {}
			public void visitPrimitive() {}
			public void visitEnum() {}
			public void visitPOJO() {
				mappingHolder.setValue(MappingFormat.JAVA);
			}
			
			public void visitMap() {
				// A map with fewer than two generics, such as a raw map, gets no format.
				if (typeDef.getGenerics().size() < 2) {
					return;
				}
				boolean keyIsString = typeDef.getGenerics().get(0).getType().equals(Type.STRING);
				IMappingFormat valueMappingFormat = getMappingFormatFor(typeDef.getGenerics().get(1));
				// Map<String,Integer>: key is a string and the primitive value gives null, so MAP.
				// Map<String,SomePojo>: the value gives JAVA, so JAVA. Map<Integer,String> matches
				// neither branch and stays null.
				if (keyIsString && valueMappingFormat == null) {
					mappingHolder.setValue(MappingFormat.MAP);
				} else if (valueMappingFormat != null && valueMappingFormat.equals(MappingFormat.JAVA)) {
					mappingHolder.setValue(MappingFormat.JAVA);
				}
			}
			
			public void visitCollection() {
				// A collection with no generic or several generics gives null.
				if (typeDef.getGenerics().size() == 1) {
					mappingHolder.setValue(getMappingFormatFor(typeDef.getGenerics().get(0)));
				}
			}
		});
		
		return mappingHolder.getValue();
	}

	
	/**
	 * String, primitive, POJO and enum become a TypedObjectRef to a TypedObject named after the
	 * type and linked to parent. Maps and collections become containers whose children are built
	 * recursively with the container as their parent. Void and unknown leave the result null.
	 */
	public static SchemaObject generateSchemaObject(final TypeDefinition typeDef, final SchemaObject parent) {
		final SchemaObjectHolder result = new SchemaObjectHolder();
		typeDef.getType().visit(new ITypeVisitor() {
			
			public void visitVoid() {
				
			}

			public void visitUnknown() {
			}

			public void visitString() {
				TypedObject valueContainer = new TypedObject(typeDef.getTypeName());
				TypedObjectRef newNode = new TypedObjectRef(parent, valueContainer);
				result.setValue(newNode);
			}

			public void visitPrimitive() {
				TypedObject valueContainer = new TypedObject(typeDef.getTypeName());
				TypedObjectRef newNode = new TypedObjectRef(parent, valueContainer);
				result.setValue(newNode);
			}

			public void visitPOJO() {
				TypedObject valueContainer = new TypedObject(typeDef.getTypeName());
				TypedObjectRef newNode = new TypedObjectRef(parent, valueContainer);
				result.setValue(newNode);
			}

			public void visitMap() {
				SchemaMap newValue = new SchemaMap(parent);
				
				// A map without exactly two generics stays an empty SchemaMap.
				if (typeDef.getGenerics().size() == 2) {
					newValue.setKey(generateSchemaObject(typeDef.getGenerics().get(0), newValue));
					newValue.setValue(generateSchemaObject(typeDef.getGenerics().get(1), newValue));
				}
				
				result.setValue(newValue);
			}

			public void visitEnum() {
				TypedObject valueContainer = new TypedObject(typeDef.getTypeName());
				TypedObjectRef newNode = new TypedObjectRef(parent, valueContainer);
				result.setValue(newNode);
			}

			public void visitCollection() {
				SchemaCollection newValue = new SchemaCollection(parent);
				// A collection without exactly one generic gets no item.
				if (typeDef.getGenerics().size() == 1) {
					newValue.setItem(generateSchemaObject(typeDef.getGenerics().get(0), newValue));
				}
				result.setValue(newValue);
			}
		});
		
		return result.getValue();
	}

	
	/**
	 * Builds a class loader from the context URL and classpath, generates the root schema with a
	 * null parent, expands it with referenced types through BeanParser and writes it as text. On
	 * TransformerException the stack trace is printed and null is returned.
	 */
	public static SchemaObjectResult generateSerializedSchema(TypeDefinition typeDef, URL contextURL, String classpath, PropertyResolutionStrategy strategy) {
		try {
			ClassLoader classloader = ClassLoaderUtils.createURLClassLoader(contextURL, classpath);
	
			SchemaObject generatedSchema = generateSchemaObject(typeDef, null);
			SchemaObject expandedSchema = BeanParser.addReferencedTypes(generatedSchema, classloader, strategy);
			
			String serializedSchema = SchemaObjectWriter.writeAsString(expandedSchema);
			
			return new SchemaObjectResult(expandedSchema, serializedSchema);
		} catch (TransformerException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	
	/**
	 * Written from inside the visitor in getMappingFormatFor; still null when no branch set a
	 * value.
	 */
	private static class MappingFormatHolder {
		private IMappingFormat value;
		
		public void setValue(IMappingFormat value) {
			this.value = value;
		}
		
		public IMappingFormat getValue() {
			return value;
		}
	}
	
	/**
	 * Written from inside the visitor in generateSchemaObject.
	 */
	private static class SchemaObjectHolder {
		private SchemaObject value;
		
		public void setValue(SchemaObject value) {
			this.value = value;
		}
		
		public SchemaObject getValue() {
			return value;
		}
	}


	/**
	 * Keeps the expanded schema together with its serialized text, so callers get both from one
	 * call.
	 */
	public static class SchemaObjectResult {

		private SchemaObject object;
		private String serializedSchema;
		
		public SchemaObjectResult(SchemaObject object, String serializedSchema) {
			this.object = object;
			this.serializedSchema = serializedSchema;
		}
		
		public SchemaObject getObject() {
			return object;
		}
		
		public String getSerializedSchema() {
			return serializedSchema;
		}
		
	}

}
