/*
 * Simulates one device that pushes random monitoring and alarm readings to a remote SOAP service
 * on a fixed period. main picks the base address and device id and starts a single thread. That
 * thread's run loop builds JSON text with getMonitorData and getAlarmData and hands it to
 * pushMonitor and pushAlarm. Those append a service path to the base address and call send, which
 * builds a fresh Axis call for each request. The loop repeats every interval seconds until any
 * exception stops it.
 */
package com.norratec;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.XMLType;

/**
 * 推送测试线程
 * 系统参数(IP)(ID)
 */
public class MonitorAlarm implements Runnable
{
    /**
     * Base address of the service; pushMonitor and pushAlarm append a path starting with a slash,
     * so a trailing slash here yields a doubled slash.
     */
    private String  ip = "";
    private String  id = "";
    /**
     * Seconds slept between rounds; run multiplies it by 1000, so the default 5 gives a 5000 ms
     * sleep.
     */
    private int interval = 5;
    /**
     * 程序入口
     */
    public static void main(String[] args)
    {
        String ip = "http://192.168.1.100:8080/moon";
        String id = "编号:010100001118";
        // Only exactly two arguments replace the defaults; any other count keeps both.
        if(args.length == 2)
        {
            ip = args[0];
            id = args[1];
        }
        new Thread(new MonitorAlarm(ip,id)).start();
    }
    
    public MonitorAlarm(String ip,String id)
    {
        this.ip = ip;
        this.id = id;
    }
    public void pushMonitor(String data) throws Exception
    {
        String nameSpace = "http://monitor.domain.noah.com";
        String url = ip +  "/services/Monitor";
        String method = "pushMonitor";
        send(method, data, url, nameSpace);
    }
    
    public void pushAlarm(String data) throws Exception
    {
        String nameSpace = "http://monitor.domain.noah.com";
        String url = ip +  "/services/Alarm";
        String method = "pushAlarm";
        send(method, data, url, nameSpace);
    }
    
    /**
     * With non-empty data, one xsd:string parameter named param is declared and data is its value.
     * With empty data, no parameter is declared and the invocation argument is a single empty
     * array. The SOAPAction is the namespace and method joined with no separator.
     */
    public static String send(String method,String data, String url, String nameSpace)throws Exception
    {
        Service service = new Service();
        Call call = (Call) service.createCall();
        call.setTargetEndpointAddress(url);
        call.setOperationName(new QName(nameSpace, method));
        if(!"".equals(data))
        call.addParameter(new QName(nameSpace, "param"), XMLType.XSD_STRING, ParameterMode.IN);
        call.setUseSOAPAction(true);
        call.setReturnType(XMLType.XSD_STRING);
        call.setSOAPActionURI(nameSpace + method);
        Object[] params;
        if("".equals(data))
            params = new Object[]{ new Object[]{} };
        else
            params = new Object[] { data };
        return (String) call.invoke(params);
    }
    
    /**
     * 生成模拟监控数据
     */
    public String getMonitorData()
    {
        int rand = (int)(Math.random()*100);
        String monitor = "{}";
        // rand runs from 0 to 99 and 20 of those values are multiples of 5, so about one round in
        // five sends an empty object; each reading lies in [20, 25).
        if(rand%5!=0)
            monitor = "{\""+id+"\" : {"
    	        +"\"温度\" : {\"group\" : \"监控组\",\"type\" : \"数值\",\t\"unit\" : \"℃\",\"value\" : \""+(20+Math.random()*5)+"\"},"
    	        +"\"湿度\" : {\"group\" : \"监控组\",\"type\" : \"数值\",\t\"unit\" : \"%\",\"value\" : \""+(20+Math.random()*5)+"\"},"
    	        +"\"通讯状态\" : {\"group\" : \"状态组\",\"type\" : \"状态\",\t\"unit\" : \"\",\"value\" : \"1\"}"
    	        +"}}";
    	return monitor;
    }
    
    /**
     * 生成模拟告警数据
     */
    public String getAlarmData()
    {
        int rand = (int)(Math.random()*100);
        String alarm = "{}";
        // Same one-in-five empty case as the monitor data; each level is a random integer from 1
        // to 3, and both entries share one timestamp.
        if(rand%5!=0)
        {
            Date date = new Date();
            SimpleDateFormat df = new SimpleDateFormat("yyyy年MM月dd日 HH点mm分ss秒");
            String time = df.format(date);
            
        	alarm = "{\""+id+"\" : {"
        	+"\"湿度\" : {\"level\" : \""+((int)(Math.random()*3)+1)+"\",\"time\" : \""+time+"\",\"message\" : \"湿度异常\"},"
    		+"\"温度\" : {\"level\" : \""+((int)(Math.random()*3)+1)+"\",\"time\" : \""+time+"\",\"message\" : \"温度异常\"}"
    		+"}"+"}";
    	}
        return alarm;
    }
    /** 
     * 线程启动
     */
    @Override
    public void run()
    {
        boolean loop = true;
        System.out.println("[线程启动]"+interval+"秒/次,路径"+ip);
    	while(loop)
        {
            try
            {
                // If pushMonitor throws, pushAlarm is skipped; an interrupted sleep also lands in
                // the catch and ends the thread.
                pushMonitor(this.getMonitorData());
            	pushAlarm(this.getAlarmData());
            	Thread.sleep(1000*interval);
            }
            catch (Exception e)
            {
            	loop = false;
                e.printStackTrace();
                System.out.println("[线程停止]发生异常"+e.getMessage());
            }
        }
    }
}
