/*
 * Declares user synchronization operations, for single users or batches, that save, update or
 * delete users; each reports a boolean and may throw.
 */
package com.norratec.service;

import java.util.List;
import java.util.Map;

public interface ISynUsers {
    boolean synUser_save(String userId, String userName, Map dataMap) throws Exception;

    boolean synUser_delete(String Id) throws Exception;

    boolean synUser_update(String userId, String userName, Map dataMap) throws Exception;

    boolean synUsers_delete(List<String> idList) throws Exception;

    boolean synUsers_save(List<Map> dataList) throws Exception;

    boolean synUsers_update(List<Map> dataList) throws Exception;

    boolean synUsers_SaveOrUpdate(List<Map> dataList) throws Exception;
}
