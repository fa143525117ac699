package com.garletia.mule.transport.sap.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * A field (BEGIN_FIELD block): name, description text, data type, length, position, byte offsets and allowed values.
 */
public class Field extends IDocMetadataObject {
    private String name;
    private String text;
    private String type;
    /**
     * Length, position and byte offsets stay raw strings, unchecked here, and may be null until
     * set; callers that parse them must handle that. Nothing here checks that length agrees with
     * byteFirst and byteLast.
     */
    private String length;
    private String pos;
    private String byteFirst;
    private String byteLast;
    /**
     * Final and filled at construction, so getValues never returns null: a field with no allowed
     * values gives an empty list. There is no setter, so values arrive only by adding to that
     * list.
     */
    private final List<Value> values = new ArrayList<Value>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLength() {
        return length;
    }

    public void setLength(String length) {
        this.length = length;
    }

    public String getPos() {
        return pos;
    }

    public void setPos(String pos) {
        this.pos = pos;
    }

    public String getByteFirst() {
        return byteFirst;
    }

    public void setByteFirst(String byteFirst) {
        this.byteFirst = byteFirst;
    }

    public String getByteLast() {
        return byteLast;
    }

    public void setByteLast(String byteLast) {
        this.byteLast = byteLast;
    }

    /** The live list: the parser adds to it. */
    public List<Value> getValues() {
        return values;
    }
}
