/* Stand-in for the host platform's graph query service (called members only): not the platform's code. */
package com.uinv.base.service;

import java.util.List;

import org.neo4j.graphdb.Node;

public interface IMoonService {
    /** The nodes matching one "key:value" term. */
    List<Node> queryNode(String term);

    /** The node whose _ID_ is id, or null. */
    Node getNode(String id);
}
