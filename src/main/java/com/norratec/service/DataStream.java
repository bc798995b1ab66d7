/*
 * Exposes a JAX-WS web service that takes JSON strings, logs them, and passes them to
 * Spring-managed alarm, monitor and asset beans, returning each result as a Return serialized to a
 * string. Alarm and monitor calls pass straight through. Asset and wiring calls first decide
 * whether the text is one JSON object or an array, check each item for a 推送类型 key, and group or
 * rewrite the items before storing them. tidyData and tidyUpData park items lacking that key in
 * the eList field and raise missingPushType, and the save methods read both after the store call
 * to extend the success message.
 */
package com.norratec.service;

import com.uinv.base.pool.IPoolService;
import com.uinv.utils.Log;
import com.uinv.utils.Return;
import com.uinv.utils.SpringContextUtil;
import com.uinv.utils.json.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jws.WebService;

@WebService
public class DataStream {
	/**
	 * Beans are looked up in the Spring context each time an instance is created, so the context
	 * must already be running; the pool bean supplies the class-id key used on the update path.
	 */
	private Assets assets = (Assets) SpringContextUtil.getBean("assetsdata", Assets.class);// 资产管理
	private Monitor monitor = (Monitor) SpringContextUtil.getBean("monitor", Monitor.class);// 监控
	private Alarm alarm = (Alarm) SpringContextUtil.getBean("alarm", Alarm.class);// 告警
	private IPoolService pool = (IPoolService) SpringContextUtil.getBean("poolservice");

	private static Log log = new Log("DataStream");

	/**
	 * Starts each instance with no missing-item flag and no parked items; apart from this
	 * constructor, only tidyData and tidyUpData write these two fields.
	 */
	public DataStream() {
		missingPushType = false;
		eList = null;
	}

	public String pushAlarm(String str) {
		log.dLog("[pushAlarm]推送数据:" + str);
		return alarm.push(str);
	}

	public String pushMonitor(String str) {
		log.dLog("[pushMonitor]推送数据:" + str);
		return monitor.push(str);
	}

	/**
	 * These overloads forward the rule flag unchanged to the alarm or monitor bean, which decides
	 * what it means.
	 */
	public String pushAlarm(String str,boolean rule){
		log.dLog("[pushAlarm]推送数据:" + str + ",规则:" + rule);
		return alarm.push(str,rule);
	}
	
	public String pushMonitor(String str,boolean rule){
		log.dLog("[pushMonitor]推送数据:" + str + ",规则:" + rule);
		return monitor.push(str,rule);
	}
	
	public String closeMonitor(String str){
		log.dLog("[closeMonitor]推送数据:" + str);
		return monitor.close(str);
	}
	
	public String closeAlarm(String str){
		log.dLog("[closeAlarm]推送数据:" + str);
		return alarm.close(str);
	}
	
	/**
	 * Any exception from the asset bean becomes an error Return carrying only the exception
	 * message, so callers get a serialized Return string rather than a fault.
	 */
	public String getProductInfo() {
        log.dLog("[getProductInfo]-->获取产品库");
		Return ret = new Return();
		try {
			Map m = assets.getProductInfo();
			ret.Success(m);
		} catch (Exception e) {
			ret.Error(e.getMessage());
		}
		log.dLog("ret类型:" + ret.getClass().getName());
		return ret.toString();
	}
	
	public String getNodeTree() {
        log.dLog("[getNodeTree]-->获取树节点");
		Return ret = new Return();
		try {
			Map m = assets.getNodeTree();
			ret.Success(m);
		} catch (Exception e) {
			e.printStackTrace();
			ret.Error(e.getMessage());
		}
		return ret.toString();
	}
	
	public String getNodeAppendTypeForTree() {
        log.dLog("[getNodeAppendTypeForTree]-->获取树节点和类型");
		Return ret = new Return();
		try {
			Map m = assets.getNodeAppendTypeForTree();
			ret.Success(m);
		} catch (Exception e) {
			e.printStackTrace();
			ret.Error(e.getMessage());
		}
		return ret.toString();
	}
	
	
	/**
	 * Accepts either one JSON object or a JSON array, builds a map from each 推送类型 value to the
	 * list of items with that type, and saves it through saveAssets.
	 */
	public String addRackEquipment(String str) {
        log.dLog("[addRackEquipment]架式设备:" + str);
		Return ret = new Return();
		if (str == null || str.equals("")) {
			ret.Error("数据为空");
		} else {
			Map<String, Object> map = new HashMap<String, Object>(1);// List相同的类别
			Map m = null;
			List data = null;
			// 判断是否为json格式的字符串
			m = (Map) JSON.decodeByJackSon(str, Map.class);
			data = (List) JSON.decodeByJackSon(str, List.class);
			if (m != null) {
				List list = new ArrayList(1);
				list.add(m);

				// A single object without 推送类型 is rejected outright, while such items inside an
				// array are only counted and skipped.
				if (!m.containsKey("推送类型")) {
					ret.Error("数据错误:缺少[" + "推送类型" + "]字段");
					return ret.toString();
				}
				map.put(m.get("推送类型").toString(), list);
			} else {
				if (data != null) {
					map = tidyData(data);
					// An empty grouping means no array item had 推送类型, which includes an empty
					// array, so nothing is saved.
					if (map.size() <= 0) {
						ret.Error("数据错误:缺少[" + "推送类型" + "]字段");
						return ret.toString();
					}
				} else {
					ret.Error("数据格式不符");
					return ret.toString();
				}
			}

			ret = assets.saveAssets(map);
			// When array items were skipped, the success text is rebuilt from the Return's own
			// JSON success and data fields with a count appended; for example, data "ok" and two
			// skipped items give "ok;数据错误:有[2]条数据缺少[推送类型]字段".
			if (ret.isSuccess() && missingPushType) {
				String retStr = ret.toString();
				Map retmap = (Map) JSON.decodeByJackSon(retStr, Map.class);
				if ((retmap.get("success")).equals(true)) {
					String ds = retmap.get("data").toString();
					ds = ds + ";数据错误:有[" + eList.size() + "]条数据缺少[" + "推送类型" + "]字段";
					ret.Success(ds);
				}
			}
		}
		return ret.toString();
	}

	/**
	 * 按推送类型分组整理数据，缺少推送类型的数据放在eList
	 * 
	 * @param list
	 * @return
	 */
	private Map<String, Object> tidyData(List<Map> list) {
		// 整理数据
		Map<String, Object> map = new HashMap<String, Object>(1);
		// The parked list is replaced on each call, so eList only reflects the latest array;
		// grouped items keep their original maps, 推送类型 included.
		eList = new ArrayList();
		// For [{推送类型:A},{推送类型:B},{推送类型:A},{x:1}] the result is {A:[first, third], B:[second]}, and
		// the fourth item lands in eList.
		for (Map item : list) {
			if (item.containsKey("推送类型")) {
				String innerType = item.get("推送类型").toString();
				if (map.containsKey(innerType)) {
					List newList = (List) map.get(innerType);
					newList.add(item);
					map.put(innerType, newList);
				} else {
					List<Map<String, Object>> assetList = new ArrayList<Map<String, Object>>(1);
					assetList.add(item);
					map.put(innerType, assetList);
				}
			} else {
				missingPushType = true;
				eList.add(item);
			}
		}
		return map;
	}

	/**
	 * Handles input the same way as addRackEquipment but produces a flat list in which each item's
	 * 推送类型 entry is moved under the key returned by pool.getCLSID(), then passes that list to
	 * updateAssets.
	 */
	public String updateRackEquipment(String str) {
        log.dLog("[updateRackEquipment]架式设备:" + str);
		Return ret = new Return();
		List<Map> list = new ArrayList<Map>(1);
		if (str == null || str.equals("")) {
			ret.Error("数据为空");
		} else {
			Map m = null;
			List data = null;
			// 判断是否为json格式的字符串
			m = (Map) JSON.decodeByJackSon(str, Map.class);
			data = (List) JSON.decodeByJackSon(str, List.class);
            String clsId = pool.getCLSID();
			if (m != null) {
				if (!m.containsKey("推送类型")) {
					ret.Error("数据错误:缺少[" + "推送类型" + "]字段");
					return ret.toString();
				}
				// For example, {推送类型:server, name:a} becomes {<class-id key>:server, name:a}; the
				// decoded map is changed in place.
				m.put(clsId, m.get("推送类型").toString());
				m.remove("推送类型");
				list.add(m);
			} else {
				if (data != null) {
					list = tidyUpData(data);
					if (list.size() <= 0) {
						ret.Error("数据错误:缺少[" + "推送类型" + "]字段");
						return ret.toString();
					}
				} else {
					ret.Error("数据格式不符");
					return ret.toString();
				}
			}
			ret = assets.updateAssets(list);
			if (ret.isSuccess() && missingPushType) {
				String retStr = ret.toString();
				Map retmap = (Map) JSON.decodeByJackSon(retStr, Map.class);
				if ((retmap.get("success")).equals(true)) {
					String ds = retmap.get("data").toString();
					ds = ds + ";数据错误:有[" + eList.size() + "]条数据缺少[" + "推送类型" + "]字段";
					ret.Success(ds);
				}
			}

		}
		return ret.toString();
	}

	/**
	 * 整理数据
	 * 
	 * @param list
	 * @return
	 */
	private List<Map> tidyUpData(List<Map> list) {
		List<Map> assetList = new ArrayList<Map>();
		eList = new ArrayList();
		// The key is fetched once per call and used for every item, so all rewritten items share
		// it.
		String clsId = pool.getCLSID();
		for (Map item : list) {
			if (item.containsKey("推送类型")) {
				String innerType = item.get("推送类型").toString();
				item.put(clsId, innerType);
				item.remove("推送类型");
				assetList.add(item);
			} else {
				missingPushType = true;
				eList.add(item);
			}
		}
		return assetList;
	}

	/**
	 * Input that decodes as a JSON array is passed on as a list of ids; any other string, such as
	 * a bare id, is wrapped in a one-element list.
	 */
	public String deleteRackEquipment(String str) {
        log.dLog("[deleteRackEquipment]架式设备:" + str);
		Return ret = new Return();
		if (str == null || str.equals("")) {
			ret.Error("数据为空");
		} else {
			List data = null;
			data = (List) JSON.decodeByJackSon(str, List.class);
			if (data != null) {
				ret = assets.deleteAssets(data);
			} else {
				List<String> list = new ArrayList<String>(1);
				list.add(str);
				ret = assets.deleteAssets(list);
			}
		}
		return ret.toString();
	}

	/**
	 * Holds the items without 推送类型 from the latest tidyData or tidyUpData call; its size supplies
	 * the count in the rack-equipment success messages.
	 */
	private List eList = null;
	private boolean missingPushType = false;

	/**
	 * Groups items by 推送类型 in the same way as addRackEquipment but stores them through
	 * saveOthers(true, ...).
	 */
	public String addWiring(String wirings) {
        log.dLog("[addWiring]配线:" + wirings);
		Return ret = new Return();
		if (wirings == null || wirings.equals("")) {
			ret.Error("数据为空");
		} else {
			Map<String, Object> map = new HashMap<String, Object>(1);// List相同的类别
			Map m = null;
			List data = null;
			// 判断是否为json格式的字符串
			m = (Map) JSON.decodeByJackSon(wirings, Map.class);
			data = (List) JSON.decodeByJackSon(wirings, List.class);
			if (m != null) {
				List list = new ArrayList(1);
				list.add(m);

				if (!m.containsKey("推送类型")) {
					ret.Error("数据错误:缺少[" + "推送类型" + "]字段");
					return ret.toString();
				}
				map.put(m.get("推送类型").toString(), list);
			} else {
				if (data != null) {
					map = tidyData(data);
					if (map.size() <= 0) {
						ret.Error("数据错误:缺少[" + "推送类型" + "]字段");
						return ret.toString();
					}
				} else {
					ret.Error("数据格式不符");
					return ret.toString();
				}
			}

			ret = assets.saveOthers(true,map);
	
			// The success text is set again to the store's data string, with no skipped-item count
			// appended.
			if (ret.isSuccess() && missingPushType) {
				String retStr = ret.toString();
				Map retmap = (Map) JSON.decodeByJackSon(retStr, Map.class);
				if ((retmap.get("success")).equals(true)) {
					String ds = retmap.get("data").toString();
					ret.Success(ds);
				}
			}
		}
		return ret.toString();
	}
	
	/**
	 * Parses and groups exactly like addWiring and calls the same saveOthers(true, ...) store
	 * method.
	 */
	public String updateWiring(String wirings) {
        log.dLog("[updateWiring]配线:" + wirings);
		Return ret = new Return();
		if (wirings == null || wirings.equals("")) {
			ret.Error("数据为空");
		} else {
			Map<String, Object> map = new HashMap<String, Object>(1);// List相同的类别
			Map m = null;
			List data = null;
			// 判断是否为json格式的字符串
			m = (Map) JSON.decodeByJackSon(wirings, Map.class);
			data = (List) JSON.decodeByJackSon(wirings, List.class);
			if (m != null) {
				List list = new ArrayList(1);
				list.add(m);

				if (!m.containsKey("推送类型")) {
					ret.Error("数据错误:缺少[" + "推送类型" + "]字段");
					return ret.toString();
				}
				map.put(m.get("推送类型").toString(), list);
			} else {
				if (data != null) {
					map = tidyData(data);
					if (map.size() == 0) {
						ret.Error("数据错误:缺少[" + "推送类型" + "]字段");
						return ret.toString();
					}
				} else {
					ret.Error("数据格式不符");
					return ret.toString();
				}
			}

			ret = assets.saveOthers(true,map);
	
			if (ret.isSuccess() && missingPushType) {
				String retStr = ret.toString();
				Map retmap = (Map) JSON.decodeByJackSon(retStr, Map.class);
				if ((retmap.get("success")).equals(true)) {
					String ds = retmap.get("data").toString();
					ret.Success(ds);
				}
			}
		}
		return ret.toString();
	}
	
	
	/**
	 * Blank input is thrown as an exception so that it shares the catch path with store failures,
	 * which produces an error Return carrying the message and logs the exception.
	 */
	public String deleteWiring(String wiringIds) {
        log.dLog("[deleteWiring]配线:" + wiringIds);
		Return ret = new Return();
		try {
			if (wiringIds == null || wiringIds.equals("")) {
				throw new Exception("数据格式不符");
			} else {
				List<String> data = (List<String>)JSON.decodeByJackSon(wiringIds, List.class);
				
				if (data != null) {
					ret = assets.delWiring(data);
				} else {
					List<String> list = new ArrayList<String>(1);
					// A string that is not an array is treated as one wiring id, with surrounding
					// whitespace trimmed.
					list.add(wiringIds.trim());
					ret = assets.delWiring(list);
				}
			}
		} catch (Exception e) {
			ret.Error(e.getMessage());
			Log.single.eLog(e);
		}
		return ret.toString();
	}
	
}
