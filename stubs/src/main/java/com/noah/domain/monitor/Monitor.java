/*
 * Stand-in for the host platform's Monitor SOAP service that MonitorAlarm pushes to: not the
 * platform's code. It logs and answers what it received.
 */
package com.noah.domain.monitor;

import com.uinv.utils.Log;
import com.uinv.utils.Return;
import com.uinv.utils.json.JSON;

import java.util.Map;

public class Monitor {
    private static Log log = new Log("host");

    public String pushMonitor(String str) {
        return received("pushMonitor", str);
    }

    /** Counts the devices and targets of a push {device: {target: {...}}}. */
    static String received(String operation, String str) {
        Return ret = new Return();
        Map data = (Map) JSON.decodeByJackSon(str, Map.class);
        if (data == null) {
            ret.Error(operation + ": not a JSON object");
        } else {
            int targets = 0;
            for (Object targetMap : data.values()) {
                targets += ((Map) targetMap).size();
            }
            ret.Success(operation + ": " + data.size() + " devices " + data.keySet() + ", " + targets + " targets");
        }
        log.iLog(ret.toString());
        return ret.toString();
    }
}
