/*
 * Answers monitor and alarm queries from the snapshots held by the injected Monitor and Alarm
 * services, and returns each answer as the string form of a Return. Both snapshots map a device id
 * to a map of targets, each target being a map of fields; alarm targets may carry an _ALARMLEVEL_
 * field that the level filters parse. The older getters pass these maps through or filter alarms
 * by id and level. The getNew* methods rebuild monitor maps through the two filterKey overloads
 * and getValue, rounding values and dropping empty fields. They also reject results over one
 * million characters and turn every failure into an error Return instead of throwing.
 */
package com.norratec.business;

import com.uinv.utils.FileUtil;
import com.uinv.utils.Log;
import com.uinv.utils.MException;
import com.uinv.utils.ProjectInfo;
import com.uinv.utils.Return;
import com.uinv.utils.json.JSON;
import com.norratec.service.Alarm;
import com.norratec.service.Monitor;
import com.norratec.util.MathUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 数据监控接口实现类[IDataMonitor]
 * 
 */
public class DataMonitorImpl implements IDataMonitor
{
    /**
     * Both services are injected by Spring; on an instance built with a plain new they stay null
     * and every method that reads them throws.
     */
    @Autowired
    Monitor monitor;
    @Autowired
    Alarm alarm;
    
    private static Log log = new Log("DataMonitorImpl");
    
    @Override
    public String getAlarm()
    {
        return Return.successReturn(alarm.get()).toString();
    }
    
    @Override
    public String getMonitor(List<String> ids)
    {
        Return ret = new Return();
        // A null or empty list returns the whole snapshot; otherwise each id maps to whatever
        // getById returns, and a repeated id yields one key.
        if (ids == null || ids.size() <= 0)
        {
            ret.Success(monitor.get());
        }
        else
        {
            Map<String, Object> map = new HashMap<String, Object>();
            for (int i = 0; i < ids.size(); i++)
            {
                String id = ids.get(i).toString();
                map.put(id, monitor.getById(id));
            }
            ret.Success(map);
        }
        log.dLog("获取监控[getMonitor]成功");
        return ret.toString();
    }
    
    @Override
    public String getAlarm(List<String> ids)
    {
        Return ret = new Return();
        // Same id handling as getMonitor, against the alarm snapshot.
        if (ids == null || ids.size() <= 0)
        {
            ret.Success(alarm.get());
        }
        else
        {
            Map<String, Object> map = new HashMap<String, Object>();
            for (int i = 0; i < ids.size(); i++)
            {
                String id = ids.get(i);
                map.put(id, alarm.getById(id));
            }
            ret.Success(map);
        }
        log.dLog("获取告警[getAlarm]成功");
        return ret.toString();
    }
    
    @Override
    public String getAlarmByLevels(List<Integer> levels)
    {
        Return ret = new Return();
        Map alarmGet = alarm.get();
        // Keeps, per device, only the targets whose _ALARMLEVEL_ parses to a listed level; targets
        // without that field are skipped and devices with no match are left out. For levels [1,
        // 3], a device with one target at level 1 and one at level 2 comes back with just the
        // first.
        if (levels == null || levels.size() <= 0)
        {
            ret.Success(alarmGet);
        }
        else
        {
            Map map = new HashMap();
            Iterator it = alarmGet.keySet().iterator();
            while (it.hasNext())
            {
                Map itemAlarm = new HashMap();
                String key = it.next().toString();
                Map value = (Map) alarmGet.get(key);
                Iterator item = value.keySet().iterator();
                while (item.hasNext())
                {
                    String alarmTarget = item.next().toString();
                    Map alarmObject = (Map) value.get(alarmTarget);
                    if (!alarmObject.containsKey("_ALARMLEVEL_"))
                        continue;
                    // A level that is not an integer string throws NumberFormatException, which
                    // this method does not catch.
                    int level = Integer.parseInt(alarmObject.get("_ALARMLEVEL_").toString());
                    if (levels.contains(level))
                        itemAlarm.put(alarmTarget, alarmObject);
                }
                if (itemAlarm.size() > 0)
                    map.put(key, itemAlarm);
            }
            ret.Success(map);
        }
        log.dLog("获取告警[getAlarmByLevel]成功");
        return ret.toString();
    }
    
    @Override
    public String getAlarm(List<String> ids, List<Integer> levels)
    {
        Return ret = new Return();
        // Both lists non-empty runs the combined filter below. Only ids falls back to
        // getAlarm(ids) with every level kept, only levels falls back to getAlarmByLevels, and
        // neither returns the whole snapshot.
        if ((ids == null || ids.size() <= 0) || (levels == null || levels.size() <= 0))
        {
            if (ids != null && ids.size() > 0)
            {
                return this.getAlarm(ids);
            }
            else
                if (levels != null && levels.size() > 0)
                {
                    return this.getAlarmByLevels(levels);
                }
                else
                {
                    ret.Success(alarm.get());
                }
        }
        else
        {
            Map<String, Object> map = new HashMap<String, Object>();
            for (int i = 0; i < ids.size(); i++)
            {
                String id = ids.get(i);
                Map itemAlarm = new HashMap();
                Map item = alarm.getById(id);
                Iterator it = item.keySet().iterator();
                while (it.hasNext())
                {
                    String alarmTarget = it.next().toString();
                    Map alarmObject = (Map) item.get(alarmTarget);
                    if (!alarmObject.containsKey("_ALARMLEVEL_"))
                        continue;
                    int level = Integer.parseInt(alarmObject.get("_ALARMLEVEL_").toString());
                    if (levels.contains(level))
                        itemAlarm.put(alarmTarget, alarmObject);
                }
                // An id whose targets all miss the levels is omitted rather than mapped to an
                // empty map.
                if (itemAlarm.size() > 0)
                    map.put(id, itemAlarm);
            }
            ret.Success(map);
        }
        return ret.toString();
    }
    
    @Override
    public String getAlarmMapping()
    {
        Return ret = new Return();
        // The mapping comes from a config file under the deployed classes folder, read as UTF-8
        // and decoded as JSON; read or decode failures are not caught here.
        String configUrl = ProjectInfo.getProjectRealPath()+"WEB-INF/classes/config/alarm/alarm.config";
        String str = FileUtil.read2string(configUrl, "utf-8", true);
        Map configMap = (Map)JSON.decodeByJackSon(str, Map.class);
        ret.Success(configMap);
        return ret.toString();
    }
    /**
     * Builds a device's monitor map with every field passed through getValue. When dropEmpty is true,
     * fields whose string form is "" are dropped, and so are targets left empty.
     */
    private Map filterKey(String id,int len ,boolean dropEmpty){
    	Map rMap = new HashMap<String, Object>();
    	Map map = monitor.getById(id);
    	Iterator iter = map.entrySet().iterator();
    	while (iter.hasNext()) 
    	{
    		Entry entry = (Entry) iter.next();
    		String key = entry.getKey().toString();
    		Map sm = new HashMap<String, Object>();
    		Map mm = (Map) entry.getValue();
    		Iterator it = mm.entrySet().iterator();
    		while (it.hasNext()) 
        	{
        		Entry en = (Entry) it.next();
	    		String k = en.getKey().toString();
	    		// toString throws on a null field value; with dropEmpty false, even empty strings
	    		// still pass through getValue.
	    		String v = en.getValue().toString();
	    		if(dropEmpty) {
	    			if(!v.equals(""))
	    				sm.put(k, getValue(k,v,len));
        		} else {
        			sm.put(k, getValue(k,v,len));
        		}
        	}
    		if(dropEmpty) {
    			if(sm.size() > 0)
    				rMap.put(key, sm);
    		} else {
    			rMap.put(key, sm);
    		}
    	}
    	return rMap;
    }
    /**
     * Only a field named value whose text MathUtil.isNumeric accepts is changed, and only when len
     * is zero or more; it is parsed as a double and replaced by MathUtil.round(d, len). Any
     * negative len therefore leaves every value as sent.
     */
    private static String getValue(String k,String v,int len){
		if(k.equals("value") && MathUtil.isNumeric(v) && len >= 0)
		{
			double d = Double.valueOf(v);
			v = MathUtil.round(d, len);
		}
		return v; 
    }
    /**
     * Returns only the requested target keys. When dropEmpty is true, missing keys and empty-string
     * fields are dropped and the fields are copied into new maps. When dropEmpty is false, every
     * requested key appears, with an empty map if the device lacks it.
     */
    private Map filterKey(String id,List<String> keys,int len ,boolean dropEmpty){
    	Map rMap = new HashMap<String, Object>();
    	Map map = monitor.getById(id);
    	for (String key : keys)
    	{
    		if(dropEmpty){
				// With dropEmpty, every field is stringified and passed through getValue, and a
				// target whose fields are all empty strings is omitted.
				if(map.containsKey(key)){
            		Map sm = new HashMap<String, Object>();
            		Map mm = (Map) map.get(key);
            		Iterator it = mm.entrySet().iterator();
            		while (it.hasNext()) 
                	{
                		Entry en = (Entry) it.next();
    		    		String k = en.getKey().toString();
    		    		String v = en.getValue().toString();
    		    		if(!v.equals("")){
    		    			sm.put(k, getValue(k,v,len));
    		    		}
                	}
            		if(sm.size() > 0){
            			rMap.put(key, sm);
            		}
    			}
			}else{
	    		Map sm = new HashMap<String, Object>();
				if(map.containsKey(key))
	    		{
	    			// A copy, so the rounding below leaves the pushed values as they are.
	    			sm = new HashMap<String, Object>((Map) map.get(key));
	    			// Here the other fields keep their original objects; only value is rounded and
	    			// stringified.
	    			if(sm.containsKey("value"))
	    			{
	    				String val = sm.get("value").toString();
	    				sm.put("value", getValue("value",val,len));
	    			}
	    		}
	    		rMap.put(key, sm);
    		}
    	}
    	return rMap;
    }
	@Override
	public String getNewMonitorById(List<String> ids,int len ,boolean dropEmpty)
    {
		Return ret = new Return();
		try{
	        Map map = new HashMap<String, Object>();
	        if (ids != null && ids.size() > 0)
	        {
	            for (int i = 0; i < ids.size(); i++)
	            {
	                String id = ids.get(i);
	                Map m = filterKey(id,len,dropEmpty);
	                // With dropEmpty set, ids whose filtered map is empty are omitted. Otherwise every
	                // id is kept, even with an empty map.
	                if(m.size() > 0 || !dropEmpty) {
	                    map.put(id, m);
	                }
	            }
	        } else {
	        	// Without ids, every device in the snapshot is listed, and filterKey fetches each
	        	// one again by its id.
	        	Map cm = monitor.get();
	    		Iterator it = cm.entrySet().iterator();
	        	while (it.hasNext()) 
	        	{
	        		Entry en = (Entry) it.next();
		    		String id = en.getKey().toString();
		    		Map m = filterKey(id,len,dropEmpty);
		    		if(m.size() <= 0 && dropEmpty) continue;
		    		map.put(id, m);
	        	}
	        }
	        ret.Success(map);
	        // The whole Return is serialized to measure it. Over 1,000,000 characters, the
	        // exception goes to the catch, which logs it and sets an error message on the same
	        // Return.
	        if(ret.toString().length() > 1000000)
	        	throw new Exception("数据超过百万字符");
	        log.dLog("获取监控[getNewMonitorById]成功");
		} catch (Exception e) {
			log.eLog(e);
			ret.Error(new MException(e.getMessage()).getMessage());
		}
        return ret.toString();
    }
	
	@Override
	public String getNewMonitorByTerm(String term,int len ,boolean dropEmpty)
    {
		Return ret = new Return();
		try{
			// term is a JSON object mapping each device id to the list of target keys wanted, for
			// example {"A": ["t1", "t2"]}; a value that is not a list fails the cast and ends in
			// the error Return.
			if(term == null || term.equals("")) throw new Exception("参数有空值");
			Map m = (Map)JSON.decodeByJackSon(term, Map.class);
			if(m == null) throw new Exception("参数格式有误");
			Map map = new HashMap<String, Object>();
        	Iterator iter = m.entrySet().iterator();
        	while (iter.hasNext()) 
        	{
        		Entry entry = (Entry) iter.next();
	    		String id = entry.getKey().toString();
	    		List<String> vals = (List<String>) entry.getValue();
		    	Map sm = filterKey(id,vals,len,dropEmpty);
		    	if(sm.size() <= 0 && dropEmpty) continue;
	    		map.put(id, sm);
        	}
	        ret.Success(map);
	        if(ret.toString().length() > 1000000)
	        	throw new Exception("数据超过百万字符");
	        log.dLog("获取监控[getNewMonitorByTerm]成功");
		} catch (Exception e) {
			log.eLog(e);
			ret.Error(new MException(e.getMessage()).getMessage());
		}
        return ret.toString();
    }
    
	@Override
	public String getNewMonitor(String json,int len ,boolean dropEmpty)
    {
		Return ret = new Return();
		try{
			if(json == null || json.equals("")) throw new Exception("参数有空值");
	        // json is an array mixing two kinds of element: a plain device id, which returns every
	        // target as in getNewMonitorById, and an object mapping ids to target key lists, as in
	        // getNewMonitorByTerm. For ["A", {"B": ["t1"]}] the result holds all of A and only t1
	        // of B; a later entry for the same id replaces an earlier one.
	        List list = (List)JSON.decodeByJackSon(json, List.class);
	        if(list==null) throw new Exception("参数格式有误");
	        Map map = new HashMap<String, Object>();
	        for (int i = 0; i < list.size(); i++)
	        {
	        	Object obj = list.get(i);
	        	// An element counts as an object only when its superclass is HashMap or Map; every
	        	// other element is treated as an id through toString.
	        	if((obj.getClass().getSuperclass() == HashMap.class || obj.getClass().getSuperclass() == Map.class))
	        	{
	        		Map m = (Map)obj;
	            	Iterator iter = m.entrySet().iterator();
	            	while (iter.hasNext()) 
	            	{
	            		Entry entry = (Entry) iter.next();
    		    		String id = entry.getKey().toString();
    		    		List<String> vals = (List<String>) entry.getValue();
    			    	Map sm = filterKey(id,vals,len,dropEmpty);
    			    	if(sm.size() <= 0 && dropEmpty) continue;
    		    		map.put(id, sm);
	            	}
	        	} else {
	        		Map m = filterKey(obj.toString(),len,dropEmpty);
		    		if(m.size() > 0 || !dropEmpty) {
		    			map.put(obj.toString(), m);
		    		}
	        	}
	        }
	        ret.Success(map);
	        if(ret.toString().length() > 1000000)
	        	throw new Exception("数据超过百万字符");
	        log.dLog("获取监控[getNewMonitor]成功");
	    } catch (Exception e) {
			log.eLog(e);
			ret.Error(new MException(e.getMessage()).getMessage());
		}
        return ret.toString();
    }
}
