/*
 * Declares the asset store that DataStream uses: save, update and delete operations that report
 * through Return, and lookups of product, tree, class and group data that return maps and may
 * throw.
 */
package com.norratec.service;

import com.uinv.utils.Return;

import java.util.List;
import java.util.Map;

public interface IAssets {
    /**
     * DataStream passes a map from each 推送类型 value to the list of items of that type.
     */
    Return saveAssets(Map<String, Object> list);

    Return saveAssets(boolean bool, Map<String, Object> list);

    Return saveOthers(boolean bool, Map<String, Object> map);

    Return updateAssets(List<Map> list);

    Return deleteAssets(Map<String, Object> pMap);

    void delDatas(List<String> ids) throws Exception;

    Return deleteAssets(List<String> list);

    Return getAssets(String json);

    Map getProductInfo() throws Exception;
    
    Map getNodeTree() throws Exception;

    Map getNodeAppendTypeForTree() throws Exception;

    String getClassId() throws Exception;

    Map getGroup() throws Exception;

    Map getClassPool() throws Exception;

    Map updateCi(String ciId, Map updateDeltaAttributes) throws Exception;

    Map updateCis(Map<String, Map> ciIdsAndAttributesMap) throws Exception;
}
