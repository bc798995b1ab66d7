/* Stand-in for the host platform's CI store service (called members only): not the platform's code. */
package com.uinv.base.business;

import java.util.List;
import java.util.Map;

public interface IDBService {
    List<String> getClassGroup(String name);

    void saveOrUpdateCI(List<Map> list);

    void updateCoverCi(String id, Map attributes);

    void updateCoverCis(Map<String, Map> cis);

    void deleCi(List ids);

    void deleCiTerm(String term);

    void rebuildCIs_R(List<String> ids);

    void rebuildCI_R(String id);

    void rebuildCis_R();
}
