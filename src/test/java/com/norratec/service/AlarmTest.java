/*
 * Exercises Alarm directly: the static push that replaces every source, closing items or whole
 * sources, and clearing. It then checks sources whose device marks are resolved through a
 * configured attribute, for both alarms and monitors. This includes the dashed-key fallback and
 * the reply wording when some or all marks match no CI.
 */
package com.norratec.service;

import static com.norratec.WebApp.data;
import static com.norratec.WebApp.json;
import static com.norratec.WebApp.q;
import static com.norratec.WebApp.stream;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norratec.WebApp;
import com.norratec.task.LoaderConfig;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

/** The Alarm bean's calls that DataStream does not reach, and sources whose devices are found by an attribute. */
public class AlarmTest {

    @Test
    public void staticPushReplacesAllAndItemsClose() throws Exception {
        Alarm alarm = (Alarm) WebApp.bean("alarm");
        stream().pushAlarm(q("{'_KEY_':'b0','_DATA_':{'B0':{'x':{}}}}"));
        // The static push replaces all sources, so b0, pushed just before, is gone.
        Alarm.push(new ConcurrentHashMap(json(q("{'_KEY_':'b1','_DATA_':{'B1':{'x':{'报警级别':'提示'},'y':{}},'B2':{'x':{}}}}"))));
        assertEquals(json(q("{'B1':{'x':{'报警级别':'提示','_ALARMLEVEL_':4},'y':{}},'B2':{'x':{}}}")), alarm.getByMark("b1"));
        assertTrue(alarm.getByMark("b0").isEmpty());

        // Closing item x removes it from every device of b1, and B2, left with no items,
        // disappears.
        assertTrue(alarm.closeItem("b1", "x"));
        assertEquals(json(q("{'B1':{'y':{}}}")), alarm.getByMark("b1"));
        assertTrue(alarm.closeItem("b1", "y"));
        // Closing an item that is no longer present returns false.
        assertFalse(alarm.closeItem("b1", "y"));

        stream().pushAlarm(q("{'_KEY_':'b2','_DATA_':{'B3':{'x':{}}}}"));
        // Given only a key, the whole source is closed, and a second close finds nothing.
        assertTrue(alarm.closeItem("b2"));
        assertFalse(alarm.closeItem("b2"));
        stream().pushAlarm(q("{'_KEY_':'b3','_DATA_':{'B4':{'x':{}}}}"));
        alarm.clear();
        assertTrue(alarm.get().isEmpty());
    }

    @Test
    public void ipClassSourcesFindTheirDevicesByAttribute() throws Exception {
        Alarm alarm = (Alarm) WebApp.bean("alarm");
        Monitor monitor = (Monitor) WebApp.bean("monitor");
        stream().addRackEquipment(q("{'推送类型':'服务器','编号':'P1','名称':'p','所属':'DC','IP':'198.51.100.7'}"));

        stream().pushAlarm(q("{'_KEY_':'TSDD-2','_DATA_':{'198.51.100.7':{'x':{'报警级别':'一般'}},'198.51.100.8':{'x':{}}}}"));
        assertEquals(json(q("{'P1':{'x':{'报警级别':'一般','_ALARMLEVEL_':3}}}")), alarm.getByMark("TSDD-2"));
        // Closing only unresolved marks closes nothing, so the reply is a failure.
        assertEquals("关闭失败:DB中未找到[IP:198.51.100.8]的CI设备",
                data(stream().closeAlarm(q("{'_KEY_':'TSDD-2','_DATA_':{'198.51.100.8':{'x':''}}}"))));
        assertEquals("成功关闭1条告警数据", data(stream().closeAlarm(q("{'_KEY_':'TSDD-2','_DATA_':{'198.51.100.7':{'x':''}}}"))));
        assertTrue(alarm.getById("P1").isEmpty());

        // a dashed key configured in full, without its prefix: the config is read on each push
        Path config = Paths.get(LoaderConfig.class.getResource("/config/web-config.js").toURI());
        byte[] shipped = Files.readAllBytes(config);
        // The config file is overwritten so TS-1 is configured in full while its prefix TS is not.
        // The finally block writes the shipped bytes back.
        Files.write(config, q("{'TS-1':'IP'}").getBytes(StandardCharsets.UTF_8));
        try {
            stream().pushAlarm(q("{'_KEY_':'TS-1','_DATA_':{'198.51.100.7':{'x':{}}}}"));
            assertEquals(json(q("{'P1':{'x':{}}}")), alarm.getByMark("TS-1"));
            assertEquals("成功关闭1条告警数据", data(stream().closeAlarm(q("{'_KEY_':'TS-1','_DATA_':{'198.51.100.7':{'x':''}}}"))));
        } finally {
            Files.write(config, shipped);
        }

        stream().pushMonitor(q("{'_KEY_':'TSDD','_DATA_':{'198.51.100.7':{'t':{'value':'1'}},'198.51.100.8':{'t':{}}}}"));
        assertEquals(json(q("{'t':{'value':'1'}}")), monitor.getById("P1"));
        // The unresolved IP is not kept under its own mark either.
        assertFalse(monitor.get().containsKey("198.51.100.8"));
        assertEquals("关闭失败:DB中未找到[IP:198.51.100.8]的CI设备",
                data(stream().closeMonitor(q("{'_KEY_':'TSDD','_DATA_':{'198.51.100.8':{'t':''}}}"))));
        // One device closed and one mark unresolved gives success with the reasons appended.
        assertEquals("成功关闭1条监控数据,部分不符合要求数据原因:DB中未找到[IP:198.51.100.8]的CI设备",
                data(stream().closeMonitor(q("{'_KEY_':'TSDD','_DATA_':{'198.51.100.7':{'t':''},'198.51.100.8':{'t':''}}}"))));
        assertTrue(monitor.getById("P1").isEmpty());
    }
}
