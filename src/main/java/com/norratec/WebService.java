/*
 * Sends test payloads to one SOAP data-stream service from the command line. main may replace the
 * endpoint, then pushes a sample alarm through pushAlarm. Each public wrapper only names an
 * operation and defers to send. send builds a new Axis call, times it, and turns any failure into
 * an empty reply after printing the stack trace. The endpoint and namespace live in static fields
 * shared by every call.
 */
package com.norratec;

import com.uinv.utils.Return;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.XMLType;

/**
 * Client for one endpoint (the fixed default, or the URL given to main) and namespace. The wrappers
 * print the reply and return a Return that is not filled from it.
 */
public class WebService {
    /**
     * Static, so the override in main applies to every later send in the same process.
     */
    private static String nameSpace = "http://service.norratec.com";
    private static String url = "http://192.168.1.124:8080/tsdd/services/DataStream";
    
    /**
     * 入口
     */
    public static void main(String[] args)
    {
        // An endpoint URL given as the one argument replaces the default.
        if(args.length == 1)
            url = args[0];
        // Sample payloads wrap the readings in an object with a _KEY_ string and a _DATA_ object
        // that maps each device to its targets. Monitor targets carry group, type, unit and value;
        // alarm targets carry level, time and message.
        String monitor = "{\"_KEY_\":\"bb\",\"_DATA_\":{"
        		+"\"编号:010100001119\" : {"
    	        +"\"湿度\" : {\"group\" : \"\",\"type\" : \"数值\",\t\"unit\" : \"%\",\"value\" : \"11\"},"
    	        +"\"漏水通讯状态\" : {\"group\" : \"\",\"type\" : \"状态\",\t\"unit\" : \"\",\"value\" : \"3\"}"
    			+"}}}";
        
        String alarm = "{\"_KEY_\":\"TSDD\",\"_DATA_\":{"
    		+"\"203.0.113.106\" : {"
    		+"\"湿度\" : {\"level\" : \"1\",\"time\" : \"2011-09-05 19:01:48\",\"message\" : \"温度过高...\"},"
    		+"\"温度\" : {\"level\" : \"\",\"time\" : \"2011-09-05 19:01:48\",\"message\" : \"...\"}"
    		+"}}}";
        
        
        String saveAssets = "[{\"型号系列/版本号\" : \"FX10023100234\",\"编号\" : \"FX10023100234\",\"名称\" : \"ZKQ-C405-Server09\",\"所属\" : \"P310-E-08\",\"U位置\" : \"12-13\",\"布局\" : \"\",\"设备型号\" : \"IBM System x3650\",\"使用人\" : \"张三\"}, {\"编号\" : \"ZX100231001\",\"名称\" : \"中兴设备-C8900\",\"所属\" : \"P311-F1-10\",\"U位置\" : \"20-32\",\"布局\" : \"\",\"设备型号\" : \"ZTE-ZXMVC8900\",\"过保日期\" : \"2012-12-24\",\"型号系列/版本号\" : \"FX10023100234\"}]";
        String assets = "{\"型号系列/版本号\" : \"FX10023100234\",\"编号\" : \"FX10023100234\",\"名称\" : \"ZKQ-C405-Server09\",\"所属\" : \"P310-E-08\",\"U位置\" : \"12-13\",\"布局\" : \"\",\"设备型号\" : \"IBM System x3650\",\"使用人\" : \"张三\"}";
        String delAssets = "[\"中兴设备-C8900\",\"中兴设备-C8901\"]";
        
        pushAlarm(alarm);
    }
    
    /**
     * Each wrapper follows this pattern: send with the operation name, print whatever came back
     * (an empty string after a failure), and return the fresh Return.
     */
    public static Return pushMonitor(String data){
        Return ret = new Return();
        String method = "pushMonitor";
        String back = send(method,data);
        System.out.println(back);
        return ret;
    }
    public static Return pushAlarm(String data){
        Return ret = new Return();
        String method = "pushAlarm";
        String back = send(method,data);
        System.out.println(back);
        return ret;
    }
    public static Return addRackEquipment(String data){
        Return ret = new Return();
        String method = "addRackEquipment";
        String back = send(method,data);
        System.out.println(back);
        return ret;
    }
    public static Return updateRackEquipment(String data){
        Return ret = new Return();
        String method = "updateRackEquipment";
        String back = send(method,data);
        System.out.println(back);
        return ret;
    }
    public static Return deleteRackEquipment(String data){
        Return ret = new Return();
        String method = "deleteRackEquipment";
        String back = send(method,data);
        System.out.println(back);
        return ret;
    }
    /**
     * The timing covers building the call as well as the round trip, and it is printed whether or
     * not the call succeeded.
     */
    public static String send(String method,String data){
        long tStart = System.currentTimeMillis();
        String infos = "";
        try
        {
            Service service = new Service();
            Call call = (Call) service.createCall();
            call.setTargetEndpointAddress(url);
            call.setOperationName(new QName(nameSpace, method));
            // Empty data means the operation is called without declaring a parameter, and the
            // argument array then holds one empty array; otherwise data is the single xsd:string
            // param.
            if(!"".equals(data))
                call.addParameter(new QName(nameSpace, "param"), XMLType.XSD_STRING, ParameterMode.IN);
            call.setUseSOAPAction(true);
            call.setReturnType(XMLType.XSD_STRING);
            // The SOAPAction is the namespace with the method name appended directly, with no
            // separator.
            call.setSOAPActionURI(nameSpace + method);
            Object[] params;
            if("".equals(data))
                params = new Object[]{ new Object[]{} };
            else
                params = new Object[] { data };
            // Left as the empty string if anything above throws, so callers see the same result
            // for a failure and for an empty reply.
            infos = (String) call.invoke(params);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        long tEnd = System.currentTimeMillis();
        System.out.println("接口["+method+"]耗时："+(tEnd-tStart)+"毫秒");
        return infos;
    }
}
