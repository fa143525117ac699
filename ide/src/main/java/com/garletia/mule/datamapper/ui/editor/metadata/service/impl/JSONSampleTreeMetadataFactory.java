/*
 * Builds GraphMetadata from a JSON sample by walking the parsed tree. processElement sends each
 * value to processArray, processObject or processPrimitive, which pass the current parent graph
 * and XPath down and append each new graph to one shared list. Only root values and arrays of
 * objects or arrays create graphs; other values become fields on their parent graph. Null values
 * match no branch and produce nothing.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.service.impl;

import com.tordarel.gui.model.GraphMetadata;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.MalformedJsonException;
import com.garletia.mule.datamapper.ui.DataMapperPreferences;
import com.garletia.mule.datamapper.ui.editor.metadata.model.XPath;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;
import com.garletia.mule.datamapper.ui.graph.ListMetadataType;
import com.garletia.mule.datamapper.ui.graph.SimpleMetadataFieldType;
import com.garletia.mule.datamapper.ui.utils.QNameUtils;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Create the metadata information from a JSON sample.
 * 
 */
public class JSONSampleTreeMetadataFactory extends AbstractJSONTreeMetadataFactory {

	public JSONSampleTreeMetadataFactory(ITreeMetadataFactory metadataFactory, DataMapperPreferences preferences) {
		super(metadataFactory);
	}

	@Override
	public List<GraphMetadata> generateMetadata(Reader bufferedReader) {
		JsonElement root = null;
		try {
			// Gson syntax errors are rethrown unchecked, using the MalformedJsonException message
			// when that is the cause.
			root = new JsonParser().parse(bufferedReader);
		} catch (JsonSyntaxException e) {
			if (e.getCause() instanceof MalformedJsonException) {
				throw new RuntimeException("Provided JSON file contains syntax errors:\n" + e.getCause().getMessage(), e);
			} else {
				throw new RuntimeException("Provided JSON file contains syntax errors:\n" + e.getMessage(), e);
			}
		}

		List<GraphMetadata> result = new ArrayList<GraphMetadata>();
		// The root graph is named after the kind of the top-level value and starts with no parent
		// graph or XPath.
		String name = root.isJsonArray() ? "array" : "object";
		processElement(root, name, null, null, result);
		return result;
	}
	
	protected void processArray(JsonArray array, String name, GraphMetadata parent, XPath parentXPath, List<GraphMetadata> metadatas){
		QName qName = new QName(QNameUtils.escapeName(name));
		// Only the first element shapes the metadata; later elements are never inspected, and an
		// empty array adds nothing.
		JsonElement nested = getFirstChild(array);
		if(nested != null){
			if(nested.isJsonPrimitive()){
				// A root array of primitives gets its own graph holding one list-typed field named
				// "array". A nested one becomes a list-typed field on the parent, with the
				// unescaped name as its source name.
				if(parent == null){
					GraphMetadata createSimpleMetadata = metadataFactory.createSimpleMetadata(parent, parentXPath, qName);
					metadatas.add(createSimpleMetadata);
					XPath rootXPath = new XPath(qName, null);
					metadataFactory.addField(createSimpleMetadata, rootXPath, new QName("array"), new ListMetadataType(getType((JsonPrimitive)nested)));
				}else{
					metadataFactory.addField(parent, parentXPath, qName, name, new ListMetadataType(getType((JsonPrimitive)nested)));
				}
			}else if(nested.isJsonObject()){
				// An array of objects becomes a list graph. Its first object's members go into
				// that graph at parentXPath plus name, since processObject appends the name
				// itself.
				GraphMetadata createListMetadata = metadataFactory.createListMetadata(parent, parentXPath, qName);
				metadatas.add(createListMetadata);
				processElement(nested, name, createListMetadata, parentXPath, metadatas);
			}else if(nested.isJsonArray()){
				// An array of arrays becomes a multi-list graph, and the inner array is processed
				// with the XPath already extended by this name.
				GraphMetadata createListMetadata = metadataFactory.createMultiListMetadata(parent, parentXPath, qName);
				metadatas.add(createListMetadata);
				processElement(nested, name, createListMetadata, new XPath(parentXPath, qName, null), metadatas);
			}
		}
	}

	/**
	 * Example: for {"a":{"b":1}} the root call creates an "object" graph. "a" reuses that graph
	 * with XPath object/a, and "b" is added there as an Integer field.
	 */
	protected void processObject(JsonObject object, String name, GraphMetadata parent, XPath parentXPath, List<GraphMetadata> metadata){
		GraphMetadata root = parent;
		QName rootQName = new QName(QNameUtils.escapeName(name));
		XPath rootXPath = new XPath(parentXPath, rootQName, null);

		// Only an object with no parent opens a new graph; nested objects add their members to the
		// enclosing graph at a deeper XPath.
		if(parent == null){
			GraphMetadata createSimpleMetadata = metadataFactory.createSimpleMetadata(parent, parentXPath, rootQName);
			metadata.add(createSimpleMetadata);
			root = createSimpleMetadata;
		}
		
		for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
			processElement(entry.getValue(), entry.getKey(), root, rootXPath, metadata);
		}
	}
	
	protected void processPrimitive(JsonPrimitive primitive, String name, GraphMetadata parent, XPath parentXPath, List<GraphMetadata> metadata){
		// A top-level primitive gets its own graph with a single "text()" field typed from its
		// value.
		if(parent == null){
			GraphMetadata root = parent;
			QName rootQName = new QName(QNameUtils.escapeName(name));
			XPath rootXPath = new XPath(parentXPath, rootQName, null);
			GraphMetadata createSimpleMetadata = metadataFactory.createSimpleMetadata(parent, parentXPath, rootQName);
			metadata.add(createSimpleMetadata);
			root = createSimpleMetadata;
			metadataFactory.addField(root, rootXPath, new QName("text()"), getType(primitive));
		}else{
			metadataFactory.addField(parent, parentXPath, new QName(QNameUtils.escapeName(name)), name, getType(primitive));
		}
	}
	
	private IMetadataType getType(JsonPrimitive primitive){
		if(primitive.isString()){
			return SimpleMetadataFieldType.String;
		}else if(primitive.isBoolean()){
			return SimpleMetadataFieldType.Boolean;
		}else if(primitive.isNumber()){
			// A number is Integer only if its text parses as a Java int: "3" is Integer, while
			// "3.0" or "3000000000" become Number.
			if(isInteger(primitive.getAsString()))
				return SimpleMetadataFieldType.Integer;
			else
				return SimpleMetadataFieldType.Number;
		}else {
			return SimpleMetadataFieldType.String;
		}
	}
	
	private boolean isInteger(String input){
		try{
			Integer.parseInt(input);
			return true;
		}catch(NumberFormatException e){
			return false;
		}
	}
	
	protected void processElement(JsonElement jsonElement, String name, GraphMetadata parent, XPath parentXPath, List<GraphMetadata> metadata){
		if(jsonElement.isJsonArray()){
			processArray((JsonArray)jsonElement, name, parent, parentXPath, metadata);
		}else if(jsonElement.isJsonObject()){
			processObject((JsonObject)jsonElement, name, parent, parentXPath, metadata);
		}else if(jsonElement.isJsonPrimitive()){
			processPrimitive((JsonPrimitive)jsonElement, name, parent, parentXPath, metadata);
		}
	}
	
	private JsonElement getFirstChild(JsonArray array){
		Iterator<JsonElement> i = array.iterator();
		if(i.hasNext())
			return i.next();
		else
			return null;
	}
}
