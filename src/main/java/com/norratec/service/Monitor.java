/*
 * Holds the latest monitoring items pushed by each source in a static map shared by all instances,
 * keyed by source key and then by device. push and close decode JSON carrying _KEY_ and _DATA_,
 * and map the device marks to device ids through toDeviceIds. push then stores the result with
 * setMonitor, and close removes the named items. get and getById read the view that Alarm.merge
 * builds over all sources.
 */
package com.norratec.service;

import com.uinv.base.service.IMoonService;
import com.uinv.base.service.Neo4jTools;
import com.uinv.utils.Log;
import com.uinv.utils.Return;
import com.uinv.utils.json.JSON;
import com.norratec.task.LoaderConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.neo4j.graphdb.Node;
import org.springframework.beans.factory.annotation.Autowired;

public class Monitor {
	
	@Autowired
	IMoonService mService;

	/**
	 * 监控数据
	 * 
	 * @data: {
	 * 		'_key_source_1':{Map}
	 * 		'_key_source_2':{Map}
	 * }
	 * 
	 */
	private static ConcurrentHashMap DATA=new ConcurrentHashMap();
	
	// 日志记录
	private static Log log=new Log("Monitor");
	
	public Map get() {
		return Alarm.merge(DATA);
	}
	
	public Map getById(String id) {
		Map map=get();
		// An id with no data gives a new empty map, not null.
		return map.containsKey(id)?(Map)map.get(id):new HashMap();
	}

	public String push(String str) {
		return push(str,false);
	}
	
	public String push(String str,boolean rule){
		log.dLog("监控内容："+str+";推送规则："+rule);
		Return ret=new Return();
		long tStart=System.currentTimeMillis();
		ConcurrentHashMap data=(ConcurrentHashMap) JSON.decodeByJackSon(str,ConcurrentHashMap.class);
		//监控系统key
		String key=data.get("_KEY_").toString();
		StringBuilder errors=new StringBuilder();
		// Marks that cannot be resolved are left out and reported in errors, but the resolved ones
		// are still stored, so an Error reply can follow a partial save.
		Map map=toDeviceIds(key,(Map)data.get("_DATA_"),errors);
		setMonitor(key,map,rule);
		if(errors.length()>0){
			ret.Error("接口[pushMonitor]:"+errors);
		}else{
			ret.Success("接口[pushMonitor]耗时："+(System.currentTimeMillis()-tStart)+"毫秒");
		}
		log.dLog(ret.toString());
		return ret.toString();
	}

	/**
	 * 按配置换成设备id: id类原样返回; ip类按配置的属性名在DB中查找CI设备, 找不到或找到多个的记入errors
	 *
	 * @param key 监控源key
	 * @param allData 结构：key-设备标识	value-{key-监控项  value-监控内容}
	 */
	private Map toDeviceIds(String key, Map allData, StringBuilder errors) {
		LoaderConfig.loader();
		Map CONFIG=LoaderConfig.CONFIG;
		// A dashed key falls back to its prefix: for TSDD-2 the config is tried under TSDD-2, then
		// under TSDD. An empty or id setting keeps the marks as device ids.
		String key2=key.split("-").length>1?key.split("-")[0]:key;
		String ide=CONFIG.containsKey(key)?CONFIG.get(key).toString():(CONFIG.containsKey(key2)?CONFIG.get(key2).toString():"");
		if("".equals(ide)|"id".equals(ide)){
			log.dLog("["+key+"]id类");
			return allData;
		}
		log.dLog("["+key+"]ip类");
		Map m=new HashMap();
		Iterator it=allData.keySet().iterator();
		while(it.hasNext()){
			String mark=it.next().toString();
			List<Node> nodes=mService.queryNode(ide+":"+mark);
			if(nodes.size()==1) {
				String did=Neo4jTools.node2map(nodes.get(0)).get("_ID_").toString();
				m.put(did, allData.get(mark));
			}else {
				errors.append("DB中"+(nodes.size()==0?"未找到":"找到了多个")+"["+ide+":"+mark+"]的CI设备");
			}
		}
		return m;
	}

	/**
	 * 保存推送的监控数据: rule为true时并入该源已有数据, 否则替换
	 */
	private void setMonitor(String key, Map map, boolean rule) {
		Map keyMap=(Map)DATA.get(key);
		// Merging keeps devices and items the push lacks and lets pushed items overwrite items of
		// the same name, e.g. {温度:20,湿度:30} plus {温度:21} gives {温度:21,湿度:30}. Without rule, or
		// with no stored source, the whole source map is replaced.
		if(rule&&keyMap!=null){
			Iterator it=map.keySet().iterator();
			while(it.hasNext()){
				Object deviceId=it.next();
				if(keyMap.containsKey(deviceId)){
					((Map)keyMap.get(deviceId)).putAll((Map)map.get(deviceId));
				}else{
					keyMap.put(deviceId, map.get(deviceId));
				}
			}
		}else{
			DATA.put(key,map);
		}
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
		String key=data.get("_KEY_").toString();
		if(!DATA.containsKey(key)){
			ret.Error("不存在 ["+key+"]监控源");
			log.eLog("不存在 ["+key+"]监控源");
			return ret.toString();
		}
		StringBuilder errors=new StringBuilder();
		Map allData=toDeviceIds(key,(Map)data.get("_DATA_"),errors);
		Map keyMap=(Map)DATA.get(key);
		int successInt=0;
		Iterator it=allData.keySet().iterator();
		while(it.hasNext()){
			Object did=it.next();
			// Devices not stored under this source are skipped, and only the request's item keys
			// are used. The count is of devices, not items.
			if(keyMap.containsKey(did)){
				((Map)keyMap.get(did)).keySet().removeAll(((Map)allData.get(did)).keySet());
				successInt++;
			}
		}
		// The reply is success when there are no errors, error when there are errors and nothing
		// was closed, and otherwise success that lists the reasons.
		if(errors.length()==0){
			ret.Success("成功关闭"+successInt+"条监控数据");
		}else if(successInt==0){
			ret.Error("关闭失败:"+errors);
		}else{
			ret.Success("成功关闭"+successInt+"条监控数据,部分不符合要求数据原因:"+errors);
		}
		log.dLog(ret.toString());
		return ret.toString();
	}
}
