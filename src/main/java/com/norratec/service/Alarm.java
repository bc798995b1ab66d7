/*
 * Keeps pushed alarm data in memory in one static map, keyed by alarm source, where each source
 * maps device id to alarm id to alarm fields. A push decodes JSON, tags each alarm with a
 * configured level, and finds devices either directly by id or by looking up a marker in the graph
 * database. It then replaces or merges that source's entry. Reads merge all sources per device,
 * while close and closeItem remove listed alarms, one alarm key, or whole sources. Because the map
 * is static, every instance shares the same data.
 */
package com.norratec.service;

import com.uinv.base.business.IDBService;
import com.uinv.base.service.IMoonService;
import com.uinv.base.service.Neo4jTools;
import com.uinv.manage.util.Loggers;
import com.uinv.utils.FileUtil;
import com.uinv.utils.Log;
import com.uinv.utils.ProjectInfo;
import com.uinv.utils.Return;
import com.uinv.utils.UUID;
import com.uinv.utils.json.JSON;
import com.norratec.task.LoaderConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.neo4j.graphdb.Node;
import org.springframework.beans.factory.annotation.Autowired;

public class Alarm {
	
	@Autowired
	IDBService dbservice;
	@Autowired
	IMoonService mService;

	/**
	 * 告警数据
	 * 
	 * @data: {
	 * 		'_key_source_1':{Map}
	 * 		'_key_source_2':{Map}
	 * }
	 * 
	 */
	private static ConcurrentHashMap DATA=new ConcurrentHashMap();
	
	/**
	 * 单例模式
	 */
	private static Alarm instance=null;
	
	// 日志记录
	private static Log log=new Log("Alarm");
	
	
	/**
	 * 替换所有告警数据
	 * 
	 * @param data
	 * 				收到的告警数据
	 * 
	 */
	public static void push(ConcurrentHashMap data) {
		// Everything is cleared first, so a null map or one without _DATA_ leaves no alarm data at
		// all. Otherwise only this one source remains, stored under _KEY_ or a generated id.
		DATA.clear();
		String id="";
		if(data!=null&&data.containsKey("_DATA_")) {
			if(data.containsKey("_KEY_")) {
				id=data.get("_KEY_").toString();
			}else {
				id=UUID.getID();
			}
			Map map=addLevel((Map)data.get("_DATA_"));
			DATA.put(id,map);
		}
		log.iLog("接口[pushAlarm]成功");
	}
	
	/**
	 * 获取Alarm单例
	 * 
	 * @return Alarm
	 */
	public static Alarm getInstance() {
		// Created lazily on first call; the alarm data itself lives in the static map, not in the
		// instance.
		if(instance==null) {
			instance=new Alarm();
		}
		return instance;
	}
	
	public Map get() {
		return merge(DATA);
	}

	/**
	 * 按设备合并各源数据(告警或监控): 同一设备在多个源中的数据合并到一起
	 */
	static Map merge(Map data) {
		// Example: source s1 holding {d1:{a1}} and s2 holding {d1:{a2}, d2:{a3}} give {d1:{a1,a2},
		// d2:{a3}}. An alarm id repeated under one device in two sources keeps whichever source is
		// iterated last.
		Map retMap=new HashMap();
		Iterator it=data.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry entry=(Map.Entry) it.next();
			Map m=(Map)entry.getValue();
			Iterator its=m.keySet().iterator();
			while(its.hasNext()) {
				Object id=its.next();
				// Each device gets a fresh map on its first occurrence, so putAll copies entries
				// and reading never changes the stored per-device maps.
				Map alarms=retMap.containsKey(id)?(Map)retMap.get(id):new HashMap();
				alarms.putAll((Map)m.get(id));
				retMap.put(id,alarms);
			}
		}
		return retMap;
	}
	
	public Map getById(String id) {
		Map map=get();
		// Uses the merged view, so a device's alarms from every source are returned, or an empty
		// map when it has none.
		return map.containsKey(id)?(Map)map.get(id):new HashMap();
	}

	public Map getByMark(String key) {
		// Returns the stored source map itself, so changes made to it change the held data.
		return DATA.containsKey(key)?(Map)DATA.get(key):new HashMap();
	}

	/**
	 * 清空告警数据
	 */
	public void clear() {
		DATA.clear();
	}
	
	public String push(String str,boolean rule){
		log.dLog("报警内容："+str+";推送规则："+rule);
		Return ret=new Return();
		long tStart=System.currentTimeMillis();
		ConcurrentHashMap data=(ConcurrentHashMap) JSON.decodeByJackSon(str,ConcurrentHashMap.class);
		LoaderConfig.loader();
		Map CONFIG=LoaderConfig.CONFIG;
		String ide="";
		//报警系统key
		String key=data.get("_KEY_").toString();
		// The config is looked up by the full key first, then by its part before the first hyphen;
		// for "a-b-c" the fallback is "a". With neither present, ide stays empty.
		String key2=key.split("-").length>1?key.split("-")[0]:key;
		if(CONFIG.containsKey(key)) {
			ide=CONFIG.get(key).toString();
		}else{
			ide=CONFIG.containsKey(key2)?CONFIG.get(key2).toString():ide;
		}
		// An empty or "id" setting means the _DATA_ keys are already device ids. Any other value
		// names the property used to find each device node from its key.
		if("".equals(ide)|"id".equals(ide)){
			log.dLog("接口[pushAlarm]推送类型:id类");
			Map userData=(Map) data.get("_DATA_");
			userData=addLevel(userData);
			setAlarm(key, userData, rule);
			ret.Success("接口[pushAlarm]耗时："+(System.currentTimeMillis()-tStart)+"毫秒");
		}else{
			log.dLog("接口[pushAlarm]推送类型:ip类");
			Map allData=(Map)data.get("_DATA_");
			// The result is not reassigned because addLevel changes the given map in place and
			// returns it.
			addLevel(allData);
			Iterator it=allData.keySet().iterator();
			Map m=new HashMap();
			// Starts as success; the timing message replaces it at the end only if isSuccess still
			// holds after every lookup.
			ret.Success(null);
			while(it.hasNext()){
				String mark=it.next().toString();
				try {
					List<Node> nodes=mService.queryNode(ide+":"+mark);
					// Only a unique match is used. Markers with no matching node or several are
					// left out of what setAlarm stores and are reported in the result.
					if(nodes.size()==1) {
						String did=Neo4jTools.node2map(nodes.get(0)).get("_ID_").toString();
						m.put(did, allData.get(mark));
					}else if(nodes.size()==0) {
						log.dLog("接口[pushAlarm]:DB中未找到["+ide+":"+mark+"]的CI设备");
						ret.Error("接口[pushAlarm]:DB中未找到["+ide+":"+mark+"]的CI设备");
					}else {
						log.dLog("接口[pushAlarm]:DB中找到了多个["+ide+":"+mark+"]的CI设备");
						ret.Error("接口[pushAlarm]:DB中找到了多个["+ide+":"+mark+"]的CI设备");
					}
				}catch(Exception e) {
					log.eLog("接口[pushAlarm]"+e);
					ret.Error("接口[pushAlarm]"+e);
				}
			}
			setAlarm(key, m, rule);
			System.gc();
			//设备未找到或查询失败时返回其错误
			if(ret.isSuccess()) {
				ret.Success("接口[pushAlarm]耗时："+(System.currentTimeMillis()-tStart)+"毫秒");
			}
		}
		log.dLog(ret.toString());
		return ret.toString();
	}

	private static Map addLevel(Map map) {
		// The level config is read from disk on every call; when it cannot be decoded, the map is
		// returned unchanged.
		String configUrl=ProjectInfo.getProjectRealPath()+"WEB-INF/classes/config/alarm/alarm.config";	//告警级别配置路径
		String str=FileUtil.read2string(configUrl, "utf-8",true);
		Map configMap=(Map)JSON.decodeByJackSon(str,Map.class);
		if(configMap!=null) {
			Iterator it=map.keySet().iterator();
			while(it.hasNext()) {
				String key=it.next().toString();
				Map itemMapForId=(Map)map.get(key);
				Iterator its=itemMapForId.keySet().iterator();
				while(its.hasNext()) {
					String key1=its.next().toString();
					Map item=(Map) itemMapForId.get(key1);
					// Each alarm whose 报警级别 value is a key in the config gets that key's config
					// value as _ALARMLEVEL_; other alarms stay untagged.
					if(item.containsKey("报警级别")) {
						String userLevel=item.get("报警级别").toString();
						if(configMap.containsKey(userLevel)) {
							item.put("_ALARMLEVEL_", configMap.get(userLevel));
						}
					}
				}
			}
		}
		return map;
	}

	/**
	 * 保存推送的告警数据
	 *
	 * @param key 告警源key
	 * @param map 
	 * 		结构：key-设备id	value-{key-告警id  value-告警内容定义的参数}
	 * @param rule
	 * 				告警数据处理规则
	 */
	private void setAlarm(String key, Map map, boolean rule) {
		// Without the rule flag, or for a source not yet held, the pushed map replaces the
		// source's data wholesale.
		if(rule){
			if(DATA.containsKey(key)){
				//当前存根数据
				Map keyMap=(Map)DATA.get(key);
				//如果存根数据大于传输值
				if(keyMap.size()>map.size()){
					Iterator it=map.keySet().iterator();
					while(it.hasNext()){
						String deviceId=it.next().toString();
						if(keyMap.containsKey(deviceId)){
							Map alarmMap=(Map) keyMap.get(deviceId);
							alarmMap.putAll((Map)map.get(deviceId));
							keyMap.put(deviceId, alarmMap);
						}else{
							keyMap.put(deviceId, map.get(deviceId));
						}
					}
				}else{
					Iterator it=keyMap.keySet().iterator();
					while(it.hasNext()){
						String deviceId=it.next().toString();
						if(map.containsKey(deviceId)){
							Map alarmMap=(Map) keyMap.get(deviceId);
							alarmMap.putAll((Map)map.get(deviceId));
							keyMap.put(deviceId, alarmMap);
							// Merged devices are removed from the pushed map, which belongs to the
							// caller, so the putAll below only adds devices not yet stored.
							map.remove(deviceId);
						}
					}
					keyMap.putAll(map);
				}
				DATA.put(key,keyMap);
			}else{
				DATA.put(key,map);
			}
		}else {
			DATA.put(key,map);
		}
	}

	/**
	 * Returns null when either the source or the device is missing; close uses this to skip
	 * devices it holds nothing for.
	 */
	private Map getAlarm(String key, String id) {
		if(DATA.containsKey(key)){
			Map keyMap=(Map)DATA.get(key);
			if(keyMap.containsKey(id)){
				return (Map)keyMap.get(id);
			}else{
				return null;
			}
		}else{
			return null;
		}
		
	}

	public String push(String str) {
		return push(str,false);
	}
	
	public String close(String str){
		//返回值定义
		Return ret=new Return();
		if(str==null){
			ret.Error("参数有误,不能为空");
			log.eLog(ret.toString());
			return ret.toString();
		}
		ConcurrentHashMap data=(ConcurrentHashMap) JSON.decodeByJackSon(str,ConcurrentHashMap.class);
		LoaderConfig.loader();
		Map CONFIG=LoaderConfig.CONFIG;
		String ide="";
		//报警系统key
		String key=data.get("_KEY_").toString();
		String key2=key.split("-").length>1?key.split("-")[0]:key;
		if(CONFIG.containsKey(key)) {
			ide=CONFIG.get(key).toString();
		}else{
			ide=CONFIG.containsKey(key2)?CONFIG.get(key2).toString():ide;
		}
		// Closing requires the source to be held already; unlike push, nothing is created here.
		if(!DATA.containsKey(key)){
			ret.Error("不存在 ["+key+"]告警源");
			log.eLog("不存在 ["+key+"]告警源");
			return ret.toString();
		}
		int successInt=0;
		String errorStr="";
		if("".equals(ide)|"id".equals(ide)){
			log.dLog("接口[close]id类");
			Map allData=(Map) data.get("_DATA_");
			Iterator it=allData.keySet().iterator();
			while(it.hasNext()){
				String did=it.next().toString();
				Map map=(Map) allData.get(did);
				Set<String> set=map.keySet();
				if(getAlarm(key,did)!=null){
					del(key,did,set);
					// The counter counts devices processed, not individual alarms removed.
					successInt++;
				}
			}	
			ret.Success("关闭告警数据成功");
		}else{
			log.dLog("接口[close]ip类");
			Map allData=(Map) data.get("_DATA_");
			Iterator it=allData.keySet().iterator();
			while(it.hasNext()){
				String mark=it.next().toString();
				try {
					List<Node> nodes=mService.queryNode(ide+":"+mark);
					if(nodes.size()==1) {
						String did=Neo4jTools.node2map(nodes.get(0)).get("_ID_").toString();
						Map map=(Map) allData.get(mark);
						Set<String> set=map.keySet();
						if(getAlarm(key,did)!=null){
							del(key,did,set);
							successInt++;
						}
						ret.Success("关闭告警数据成功");
					}else if(nodes.size()==0) {
						log.dLog("接口[close]:DB中未找到["+ide+":"+mark+"]的CI设备");
						errorStr+="DB中未找到["+ide+":"+mark+"]的CI设备";
					}else {
						log.dLog("接口[close]:DB中找到了多个["+ide+":"+mark+"]的CI设备");
						errorStr+="DB中找到了多个["+ide+":"+mark+"]的CI设备";
					}
				}catch(Exception e) {
					log.eLog("接口[close]"+e);
				}
			}
		}
		// No errors gives success with the count, errors with no device closed give an error, and
		// a mix gives success listing the errors.
		if("".equals(errorStr)){
			ret.Success("成功关闭"+successInt+"条告警数据");
		}else{
			if(successInt==0){
				ret.Error("关闭失败:"+errorStr);
			}else{
				ret.Success("成功关闭"+successInt+"条告警数据,部分不符合要求数据原因:"+errorStr);
			}
		}
		log.dLog(ret.toString());
		return ret.toString();
	}

	/**
	 * Removes only the listed alarm ids; a device map left empty stays in place, unlike in
	 * closeItem.
	 */
	private void del(String source, String id, Set<String> keys) {
		Map map=(Map)((Map)DATA.get(source)).get(id);
		Iterator<String> it=keys.iterator();
		while(it.hasNext()){
			String key=it.next();
			if(map.containsKey(key)){
				map.remove(key);
			}
		}
	}

	/**
	 * Drops a whole source, or logs and returns false when it is not held.
	 */
	public boolean closeItem(String key) {
		if(DATA.containsKey(key)){
			DATA.remove(key);
			return true;
		}else{
			Loggers.eLog("没有["+key+"]");
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	public boolean closeItem(String key, String alarmKey) {
		if(DATA.containsKey(key)){
			Map map=(Map)DATA.get(key);
			List<String> ids=new ArrayList<String>();
			Iterator it=map.keySet().iterator();
			while(it.hasNext()){
				String itKey=it.next().toString();
				Map alarms=(Map)map.get(itKey);
				if(alarms.containsKey(alarmKey)){
					alarms.remove(alarmKey);
				}
				if(alarms.size()<=0){
					ids.add(itKey);
				}
			}
			// Emptied devices are collected first and removed after the loop, so no removal
			// happens while the key iterator is running.
			if(ids.size()>0){
				for(String id:ids){
					map.remove(id);
				}
			}
			// A source left with no devices is dropped, and true is returned whether or not
			// alarmKey was found.
			if(map.size()<=0){
				DATA.remove(key);
			}
			return true;
		}else{
			Loggers.eLog("没有["+key+"]");
			return false;
		}
	}
}
