/*
 * Stand-in for the host platform's Alarm SOAP service that MonitorAlarm pushes to: not the
 * platform's code. It logs and answers what it received.
 */
package com.noah.domain.monitor;

public class Alarm {
    public String pushAlarm(String str) {
        return Monitor.received("pushAlarm", str);
    }
}
