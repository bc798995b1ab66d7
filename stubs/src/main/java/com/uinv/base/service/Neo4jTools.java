/* Stand-in for the host platform's node helper: not the platform's code. */
package com.uinv.base.service;

import java.util.HashMap;
import java.util.Map;

import org.neo4j.graphdb.Node;

public class Neo4jTools {
    /** The node's attributes; null for no node. */
    public static Map node2map(Node node) {
        return node == null ? null : new HashMap(node.getAllProperties());
    }
}
