/*
 * Checks pushed asset items against configured class definitions and records the problems in two
 * static lists: eList holds readable error messages and geList holds rejected group keys. Callers
 * read these back through the static getters after a check. detectData keeps only items whose type
 * is configured and which carry every configured field, and detectAssets strips entries whose key
 * is not an allowed group. The constructor and each check call replace the relevant lists, so the
 * getters reflect only the latest call.
 */
package com.norratec.service;

import com.uinv.utils.json.JSON;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DetectError {

	public DetectError() {
		geList = new ArrayList();
		eList = new ArrayList();
	}
	
	public static List getErrorList(){
		return eList;
	}
	
	public static List getGroupErrorList(){
		return geList;
	}
	
	/**
	 * 检测是否包含推送字段
	 * 
	 * @param map
	 * @return
	 */
	public static boolean detectPushType(Map map) {
		return map.containsKey("推送类型");
	}
	
	/**
	 * 检测Json数据，返回完整的数据，缺少数据放在eList
	 * 
	 * @param list
	 * @param classPool
	 * @param clsId
	 * @return
	 */
	public static List<Map> detectData(List<Map> list, Map classPool,String clsId) {
		List<Map> retList = new ArrayList(1);
		geList = new ArrayList();
		eList = new ArrayList();
		List unknownTypes = new ArrayList();
		for(Map map : list){
			// Each item must contain the clsId key. classPool maps a type to a map whose values
			// are the field names an item must have, and the _ID_ entry names the field used to
			// identify the item in messages.
			String type = map.get(clsId).toString();
			if(classPool.containsKey(type)){//检测推过来的数据在配置文件中是否存在
				Map<String, String> cMap = (Map<String, String>)classPool.get(type);
				List fList = new ArrayList(1);
				Iterator<Map.Entry<String, String>> it = cMap.entrySet().iterator();
				String userId = null;
				while(it.hasNext()){
					Map.Entry<String, String> item = it.next();
					String key = item.getKey();
					String value = item.getValue();
					
					if(key.equals("_ID_") & map.containsKey(value)){
						userId = map.get(value).toString();//用户id
					}
					
					if(!map.containsKey(value)){
						fList.add(value);
					}
				}
				
				// For example, config {_ID_: id, 名称: name} with an item holding only id s1 gives
				// fList [name] and an error message naming s1; without an id, the whole item is
				// encoded into the message.
				if(fList.size()>0){
					String es = null ;
					if(userId != null){
						es = "数据错误:["+userId+"]数据项缺少【"+ JSON.encodeByDefault(fList) + "】关键字配置项";
					}else{
						es = "数据错误:["+JSON.encodeByDefault(map) +"]数据项缺少【" + JSON.encodeByDefault(fList) + "】关键字配置项";					
					}
					eList.add(es);
				}else{
					retList.add(map);
				}
			}else{
				if(!unknownTypes.contains(type)){
					unknownTypes.add(type);
				}
			}
		}
		
		// Unknown types are collected without repeats during the loop and reported together in one
		// message.
		if(unknownTypes.size()>0){
			String es = "配置错误:[资产配置表]的类池中没有配置以下【" + JSON.encodeByDefault(unknownTypes) + "】项";
			eList.add(es);
		}
		return retList;
	}
	
	/**
	 * 检测自定义资产类别在添加是否合法
	 * 
	 * @param map
	 * @param group
	 * @return
	 */
	public static Map<String, Object> detectAssets(Map<String, Object> map,List<String> group){
		// Entries are removed through the iterator, so the caller's own map is modified and then
		// returned.
		Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator();
		geList = new ArrayList();
		while(it.hasNext()){
			Map.Entry<String, Object> item = it.next();
			String key = item.getKey();
			if(!group.contains(key)){
				geList.add(key);
				it.remove();
			}			
		}
		return map;
	}
	
	
	private static List geList = null;
	private static List eList = null;

}
