package com.norratec.business;

import java.util.List;

/**
 * 数据监控对外接口
 * 
 */
public interface IDataMonitor
{
    //获取实时告警数据[无参数]
    public String getAlarm();
    
    //获取实时监控数据[id]
    public String getMonitor(List<String> ids);
    
    //获取实时告警数据[id]
    public String getAlarm(List<String> ids);
    
    //获取实时告警数据[level]
    public String getAlarmByLevels(List<Integer> levels);
    
    //获取实时告警数据[id,level]
    public String getAlarm(List<String> ids, List<Integer> levels);
    
    //获取实时告警映射表
    public String getAlarmMapping();

    //获取实时监控数据[id]
    public String getNewMonitorById(List<String> ids, int len,boolean dropEmpty);
    
    //获取实时监控数据[id,{id:["xx","xx"]}]
    public String getNewMonitor(String json, int len,boolean dropEmpty);
    
    //获取实时监控数据[{id:["xx","xx"]}]
    public String getNewMonitorByTerm(String term, int len,boolean dropEmpty);
}
