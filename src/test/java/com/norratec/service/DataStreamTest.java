/*
 * Drives each DataStream operation on a fresh instance and checks the stored result. It covers
 * monitor and alarm pushes in replace and merge modes with closing, product info, node trees
 * fetched over raw SOAP, and saving, updating and deleting rack equipment and wiring as CIs.
 */
package com.norratec.service;

import static com.norratec.WebApp.SAVED_1;
import static com.norratec.WebApp.UPDATED_1;
import static com.norratec.WebApp.ci;
import static com.norratec.WebApp.data;
import static com.norratec.WebApp.json;
import static com.norratec.WebApp.q;
import static com.norratec.WebApp.stream;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norratec.WebApp;

import java.util.Map;

import org.junit.Test;

/** The operations of the DataStream service. */
public class DataStreamTest {

    /**
     * Walks nested maps by key. Every key but the last must lead to a map, and a missing last key
     * gives null.
     */
    private static Object at(Map map, String... path) {
        Object value = map;
        for (String key : path) {
            value = ((Map) value).get(key);
        }
        return value;
    }

    @Test
    public void pushMergeReplaceAndCloseMonitor() throws Exception {
        Monitor monitor = (Monitor) WebApp.bean("monitor");
        stream().pushMonitor(q("{'_KEY_':'m1','_DATA_':{'D1':{'温度':{'value':'20'},'湿度':{'value':'30'}}}}"));
        // Merge mode: 温度 goes from 20 to 21, 湿度 stays at 30, and D2 is added beside D1.
        String merged = stream().pushMonitor(q("{'_KEY_':'m1','_DATA_':{'D1':{'温度':{'value':'21'}},'D2':{'电':{'value':'1'}}}}"), true);
        assertEquals(true, json(merged).get("success"));
        assertEquals("21", at(monitor.getById("D1"), "温度", "value"));
        assertEquals("30", at(monitor.getById("D1"), "湿度", "value"));
        assertEquals("1", at(monitor.getById("D2"), "电", "value"));

        // A plain push replaces the whole m1 source, so D1 disappears.
        stream().pushMonitor(q("{'_KEY_':'m1','_DATA_':{'D2':{'电':{'value':'2'},'水':{}}}}"));
        assertFalse(monitor.get().containsKey("D1"));
        // D7 is not under m1 and is skipped, so one device is counted, and only the item 电 is
        // removed from D2.
        assertEquals("成功关闭1条监控数据", data(stream().closeMonitor(q("{'_KEY_':'m1','_DATA_':{'D2':{'电':''},'D7':{'电':''}}}"))));
        assertEquals("[水]", monitor.getById("D2").keySet().toString());
        assertEquals("不存在 [m9]监控源", data(stream().closeMonitor(q("{'_KEY_':'m9','_DATA_':{}}"))));
    }

    @Test
    public void pushMergeAndCloseAlarm() throws Exception {
        Alarm alarm = (Alarm) WebApp.bean("alarm");
        stream().pushAlarm(q("{'_KEY_':'a1','_DATA_':{'A1':{'门':{'报警级别':'严重'}},'A2':{'烟':{'报警级别':'提示'}}}}"));
        assertEquals(2, at(alarm.getById("A1"), "门", "_ALARMLEVEL_"));

        // merged into a source holding more devices than the push, then fewer
        stream().pushAlarm(q("{'_KEY_':'a1','_DATA_':{'A1':{'门':{'报警级别':'紧急'}}}}"), true);
        assertEquals(1, at(alarm.getById("A1"), "门", "_ALARMLEVEL_"));
        assertEquals(4, at(alarm.getById("A2"), "烟", "_ALARMLEVEL_"));
        // The empty A2 adds nothing. A1's 门 is overwritten with level 3 and 窗 is added, and the
        // new A3 is inserted.
        stream().pushAlarm(q("{'_KEY_':'a1','_DATA_':{'A1':{'门':{'报警级别':'一般'},'窗':{}},'A2':{},'A3':{'水':{}}}}"), true);
        assertEquals(3, at(alarm.getById("A1"), "门", "_ALARMLEVEL_"));
        assertEquals(4, at(alarm.getById("A2"), "烟", "_ALARMLEVEL_"));
        assertTrue(alarm.getById("A3").containsKey("水"));

        // A9 has no alarms under a1, so one device is counted and 窗 remains on A1.
        assertEquals("成功关闭1条告警数据", data(stream().closeAlarm(q("{'_KEY_':'a1','_DATA_':{'A1':{'门':''},'A9':{'门':''}}}"))));
        assertEquals("[窗]", alarm.getById("A1").keySet().toString());
    }

    @Test
    public void productInfo() throws Exception {
        // The product map is looked up by the same text that one of its own attributes holds.
        Map product = (Map) at(json(stream().getProductInfo()), "data", "IBM System x3650");
        assertEquals("x3650.jpg", product.get("\u56FE\u7247"));
        assertEquals("IBM System x3650", product.get("\u578B\u53F7"));
    }

    @Test
    public void nodeTrees() throws Exception {
        // The server's 所属 names the rack and the rack's 所属 names DC, which sets the nesting read
        // below.
        stream().addRackEquipment(q("[{'推送类型':'机柜','编号':'T-R1','名称':'r','所属':'DC'},"
                + "{'推送类型':'服务器','编号':'T-S1','名称':'s','所属':'T-R1'}]"));
        String namespace = "http://service.norratec.com";
        // These operations take no arguments, so they are called through WebApp.soap with the
        // service namespace.
        Map tree = json(WebApp.soap("DataStream", namespace, "getNodeTree"));
        assertTrue(((Map) at(tree, "data", "DC", "T-R1")).containsKey("T-S1"));
        Map typed = json(WebApp.soap("DataStream", namespace, "getNodeAppendTypeForTree"));
        assertEquals("机柜", at(typed, "data", "_CHILDREN_", "T-R1", "_TYPE_"));
        assertEquals("服务器", at(typed, "data", "_CHILDREN_", "T-R1", "_CHILDREN_", "T-S1", "_TYPE_"));
        // The typed tree holds _TYPE_ and _CHILDREN_ but not attributes such as 名称.
        assertFalse(((Map) at(typed, "data", "_CHILDREN_", "T-R1")).containsKey("名称"));
    }

    @Test
    public void addUpdateAndDeleteRackEquipment() throws Exception {
        // The record without a push type is reported after the save count, joined by a semicolon.
        assertEquals(SAVED_1 + ";数据错误:有[1]条数据缺少[推送类型]字段", data(stream().addRackEquipment(
                q("[{'推送类型':'服务器','编号':'E1','名称':'e','所属':'DC'},{'编号':'E2'}]"))));
        // The push type is stored as _TYPE_ and is not kept under its own key.
        assertEquals("服务器", ci("E1").get("_TYPE_"));
        assertFalse(ci("E1").containsKey("推送类型"));

        assertEquals(UPDATED_1, data(stream().updateRackEquipment(q("{'推送类型':'服务器','编号':'E1','名称':'e2','所属':'DC'}"))));
        assertEquals("e2", ci("E1").get("名称"));

        // Delete also takes a bare id instead of an array.
        assertEquals(true, json(stream().deleteRackEquipment("E1")).get("success"));
        assertNull(ci("E1"));
    }

    @Test
    public void addUpdateAndDeleteWiring() throws Exception {
        assertEquals(SAVED_1, data(stream().addWiring(q("{'推送类型':'配线','编号':'W1','起点':'a','终点':'b'}"))));
        // Wiring records get this escaped attribute set to SPECIAL.
        assertEquals("SPECIAL", ci("W1").get("_\u6570\u636E\u6E90_"));
        // updateWiring answers with the saved count, unlike updateRackEquipment.
        assertEquals(SAVED_1, data(stream().updateWiring(q("[{'推送类型':'配线','编号':'W1','起点':'a','终点':'c'}]"))));
        assertEquals("c", ci("W1").get("终点"));

        String deleted = (String) data(stream().deleteWiring(q("['W1','W9']")));
        // The reply counts one deletion and names the missing W9.
        assertTrue(deleted, deleted.contains("[1]") && deleted.contains("W9"));
        assertNull(ci("W1"));
        deleted = (String) data(stream().deleteWiring("W1"));
        // Deleting W1 again counts zero and names it.
        assertTrue(deleted, deleted.contains("[0]") && deleted.contains("W1"));
    }
}
