/*
 * Holds a name, a string-keyed map and a list of such maps. create builds one named "Mule" with
 * two maps, each mapping the key "name" to a SimpleObject.
 */
package com.garletia.mule.debugger.test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapObject {

    private final String name;
    private final Map<String, Object> mapType;
    private final List<Map<String, Object>> listMap;

    public MapObject(String name, Map<String, Object> mapType, List<Map<String, Object>> listMap) {
        this.name = name;
        this.mapType = mapType;
        this.listMap = listMap;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getMapType() {
        return mapType;
    }

    public List<Map<String, Object>> getListMap() {
        return listMap;
    }

    public static MapObject create() {
        String name = "Mule";
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("name", SimpleObject.create());
        Map<String, Object> map2 = new HashMap<String, Object>();
        map2.put("name", SimpleObject.create());
        List<Map<String, Object>> listMap = new ArrayList<Map<String, Object>>();
        listMap.add(map);
        listMap.add(map2);
        // The first list element is the same map object passed as mapType, so a change made
        // through getMapType also shows as listMap's first entry.
        MapObject mapObject = new MapObject(name, map, listMap);
        return mapObject;
    }
}
