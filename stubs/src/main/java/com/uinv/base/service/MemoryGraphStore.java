/*
 * Stand-in for the host platform's graph database services: not the platform's code.
 * One small in-memory store of CIs (attribute maps keyed by _ID_), seeded from /host-seed.json.
 * Its one relation: a CI belongs to the CI whose _ID_ equals its PARENT attribute.
 */
package com.uinv.base.service;

import com.noah.control.IService;
import com.uinv.base.business.IDBService;
import com.uinv.base.pool.IPoolService;
import com.uinv.manage.business.interfaces.IBaseMatrix;
import com.uinv.utils.json.JSON;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.neo4j.graphdb.Node;

public class MemoryGraphStore implements IDBService, IPoolService, IMoonService, IService, IBaseMatrix {
    private static final String PARENT = "所属";

    private final Map seed;
    private final Map<String, Map> cis = new LinkedHashMap<String, Map>();

    public MemoryGraphStore() throws IOException {
        try (InputStream in = MemoryGraphStore.class.getResourceAsStream("/host-seed.json");
                Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name())) {
            seed = (Map) JSON.decodeByJackSon(scanner.useDelimiter("\\A").next(), Map.class);
        }
        for (Map ci : (List<Map>) seed.get("cis")) {
            cis.put(ci.get("_ID_").toString(), ci);
        }
    }

    public Map getProducts() {
        return (Map) seed.get("products");
    }

    @Override
    public String getCLSID() {
        return seed.get("clsid").toString();
    }

    @Override
    public Map getClassPool() {
        return (Map) seed.get("classPool");
    }

    @Override
    public Map getClassGroups() {
        return (Map) seed.get("classGroups");
    }

    @Override
    public List<String> getClassGroup(String name) {
        return (List<String>) getClassGroups().get(name);
    }

    @Override
    public synchronized void saveOrUpdateCI(List<Map> list) {
        for (Map record : list) {
            Map pool = (Map) getClassPool().get(record.get(getCLSID()));
            updateCoverCi(record.get(pool.get("_ID_")).toString(), record);
        }
    }

    /** Overwrites only the given attributes; the CI's others stay. */
    @Override
    public synchronized void updateCoverCi(String id, Map attributes) {
        Map ci = cis.containsKey(id) ? cis.get(id) : new LinkedHashMap();
        ci.putAll(attributes);
        ci.put("_ID_", id);
        cis.put(id, ci);
    }

    @Override
    public void updateCoverCis(Map<String, Map> map) {
        for (Map.Entry<String, Map> entry : map.entrySet()) {
            updateCoverCi(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public synchronized void deleCi(List ids) {
        for (Object id : ids) {
            cis.remove(String.valueOf(id));
        }
    }

    @Override
    public synchronized void deleCiTerm(String term) {
        cis.values().removeAll(match(term));
    }

    /** The store has no index to rebuild. */
    @Override
    public void rebuildCIs_R(List<String> ids) {
    }

    @Override
    public void rebuildCI_R(String id) {
    }

    @Override
    public void rebuildCis_R() {
    }

    @Override
    public synchronized List<Node> queryNode(String term) {
        List<Node> nodes = new ArrayList<Node>();
        for (Map ci : match(term)) {
            nodes.add(node(ci));
        }
        return nodes;
    }

    @Override
    public synchronized Node getNode(String id) {
        return cis.containsKey(id) ? node(cis.get(id)) : null;
    }

    @Override
    public synchronized List getRootNode(String type, String relation) {
        List<Map> roots = new ArrayList<Map>();
        for (Map ci : cis.values()) {
            if (type.equals(ci.get(getCLSID()))) {
                roots.add(new LinkedHashMap(ci));
            }
        }
        return roots;
    }

    @Override
    public synchronized void queryDepth(String id, String relation, int depth, String direction, Map out) {
        if (!cis.containsKey(id)) {
            return;
        }
        out.putAll(cis.get(id));
        if (depth == 0) {
            return;
        }
        Map children = new LinkedHashMap();
        for (Map ci : cis.values()) {
            if (id.equals(ci.get(PARENT))) {
                Map child = new LinkedHashMap();
                queryDepth(ci.get("_ID_").toString(), relation, depth - 1, direction, child);
                children.put(ci.get("_ID_"), child);
            }
        }
        if (children.size() > 0) {
            out.put("_CHILDREN_", children);
        }
    }

    /** The stand-in has no collected data to mix in. */
    @Override
    public List<Map> mixGoldData(List<Map> list) {
        return list;
    }

    /** The stand-in has no drawing data to filter against. */
    @Override
    public List<Map> filterVisioDataToUser(List<Map> list, String kind) {
        return list;
    }

    /** The CIs matching one Lucene-style "key:value" term; the value's quotes and backslash escapes are undone. */
    private List<Map> match(String term) {
        int colon = term.indexOf(':');
        String key = term.substring(0, colon);
        String value = term.substring(colon + 1);
        if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1);
        }
        value = value.replaceAll("\\\\(.)", "$1");
        List<Map> found = new ArrayList<Map>();
        for (Map ci : cis.values()) {
            if (ci.containsKey(key) && value.equals(String.valueOf(ci.get(key)))) {
                found.add(ci);
            }
        }
        return found;
    }

    /** A node over a copy of the CI's attributes. */
    private static Node node(Map ci) {
        final Map attributes = new LinkedHashMap(ci);
        return (Node) Proxy.newProxyInstance(Node.class.getClassLoader(), new Class[] { Node.class },
                (proxy, method, args) -> {
                    // Only getAllProperties and toString answer in this stub; any other Node
                    // method, including getProperty, getId, equals and hashCode, throws
                    // UnsupportedOperationException, unlike Neo4j's nodes, which support them.
                    if (method.getName().equals("getAllProperties")) {
                        return new LinkedHashMap(attributes);
                    }
                    if (method.getName().equals("toString")) {
                        return "Node" + attributes;
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
    }
}
