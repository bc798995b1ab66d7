/*
 * Runs the two client programs against the embedded web app and checks the replies against what
 * the services store. WebService pushes a sample record and alarm to DataStream, and MonitorAlarm
 * pushes generated monitor and alarm data.
 */
package com.norratec;

import static com.norratec.WebApp.SAVED_1;
import static com.norratec.WebApp.json;
import static com.norratec.WebApp.q;
import static com.norratec.WebApp.stream;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norratec.service.Alarm;

import java.util.Map;

import org.junit.Test;

/** The two client programs pushing over SOAP to the web app on this machine. */
public class ClientsTest {

    @Test
    public void webServicePushesItsSampleAlarmAndRecords() throws Exception {
        // C1 is stored with an IP first because the TSDD source finds its devices by IP, so the
        // client's alarm is read back under C1.
        stream().addRackEquipment(q("{'推送类型':'服务器','编号':'C1','名称':'c','所属':'DC','IP':'203.0.113.106'}"));
        WebService.main(new String[] { WebApp.base() + "/services/DataStream" });
        Map device = (Map) ((Alarm) WebApp.bean("alarm")).getByMark("TSDD").get("C1");
        assertEquals(json(q("{'level':'1','time':'2011-09-05 19:01:48','message':'温度过高...'}")), device.get("湿度"));

        // each request gets its own DataStream: a record missing its push type is reported in its own call only
        String first = WebService.send("addRackEquipment", q("[{'推送类型':'服务器','编号':'C2','名称':'c','所属':'DC'},{'编号':'C3'}]"));
        // Of the two records only C2 has a push type, so the reply ends with a report for one
        // record.
        assertTrue(first, first.endsWith(";数据错误:有[1]条数据缺少[推送类型]字段\"}"));
        // A second request on a fresh DataStream carries no report over from the first.
        assertEquals(json(q("{'success':true,'data':'" + SAVED_1 + "'}")),
                json(WebService.send("addRackEquipment", q("{'推送类型':'服务器','编号':'C4','名称':'c','所属':'DC'}"))));
    }

    @Test
    public void monitorAlarmPushesItsGeneratedData() throws Exception {
        MonitorAlarm client = new MonitorAlarm(WebApp.base(), "编号:T1");
        String namespace = "http://monitor.domain.noah.com";
        String monitor = client.getMonitorData();
        String alarm = client.getAlarmData();
        // Generated data may be empty, and the expected summary then counts zero devices and zero
        // targets.
        assertEquals("pushMonitor: " + ("{}".equals(monitor) ? "0 devices [], 0 targets" : "1 devices [编号:T1], 3 targets"),
                json(MonitorAlarm.send("pushMonitor", monitor, WebApp.base() + "/services/Monitor", namespace)).get("data"));
        assertEquals("pushAlarm: " + ("{}".equals(alarm) ? "0 devices [], 0 targets" : "1 devices [编号:T1], 2 targets"),
                json(MonitorAlarm.send("pushAlarm", alarm, WebApp.base() + "/services/Alarm", namespace)).get("data"));
    }
}
