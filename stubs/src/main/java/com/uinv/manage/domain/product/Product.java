/*
 * Stand-in for the host platform's product library: not the platform's code. The library comes from
 * the store's seed; the mapping ties a CI's _ID_ to the product named by its device-model attribute.
 */
package com.uinv.manage.domain.product;

import com.uinv.base.service.MemoryGraphStore;
import com.uinv.base.service.Neo4jTools;

import java.util.HashMap;
import java.util.Map;

import org.neo4j.graphdb.Node;
import org.springframework.beans.factory.annotation.Autowired;

public class Product {
    private static final String MODEL = "设备型号";

    @Autowired
    MemoryGraphStore store;

    private Map mapping = new HashMap();

    public Map getProducts() {
        return store.getProducts();
    }

    public Map getMapping() {
        return mapping;
    }

    /** Maps every CI whose model is in the library to that product. */
    public void auto() {
        Map auto = new HashMap();
        for (Object model : getProducts().keySet()) {
            for (Node node : store.queryNode(MODEL + ":\"" + model + "\"")) {
                auto.put(Neo4jTools.node2map(node).get("_ID_"), model);
            }
        }
        mapping = auto;
    }

    /** The user's own mapping, kept over the automatic one. */
    public void userProduct(Map userMapping) {
        mapping.putAll(userMapping);
    }
}
