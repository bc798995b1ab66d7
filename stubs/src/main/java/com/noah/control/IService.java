/* Stand-in for the host platform's model tree service (called members only): not the platform's code. */
package com.noah.control;

import java.util.List;
import java.util.Map;

public interface IService {
    /** The CIs of class type, as attribute maps. */
    List getRootNode(String type, String relation);

    /** Fills out with the CI's attributes and _CHILDREN_: {childId: same shape} for CIs related to it. */
    void queryDepth(String id, String relation, int depth, String direction, Map out);
}
