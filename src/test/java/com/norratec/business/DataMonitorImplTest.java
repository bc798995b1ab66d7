/*
 * Checks the alarm and monitor queries of the dataMonitor bean against data pushed through
 * DataStream. It covers filtering by device and level, the level mapping, merging one device
 * across sources, rounding and filtering of monitor values, and the refusal of bad terms and
 * oversized results.
 */
package com.norratec.business;

import static com.norratec.WebApp.data;
import static com.norratec.WebApp.json;
import static com.norratec.WebApp.q;
import static com.norratec.WebApp.stream;
import static org.junit.Assert.assertEquals;

import com.norratec.WebApp;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

/** The queries of the DataMonitor service. */
public class DataMonitorImplTest {

    @Test
    public void alarmQueries() throws Exception {
        IDataMonitor monitor = (IDataMonitor) WebApp.bean("dataMonitor");
        stream().pushAlarm(q("{'_KEY_':'q1','_DATA_':{'Q1':{'x':{'报警级别':'紧急'},'y':{'报警级别':'一般'},'z':{}},'Q2':{'w':{'报警级别':'严重'}}}}"));
        // Levels come from the mapping checked below, 紧急 to 1 and 一般 to 3. An item without a level
        // gets no _ALARMLEVEL_.
        String q1 = q("{'x':{'报警级别':'紧急','_ALARMLEVEL_':1},'y':{'报警级别':'一般','_ALARMLEVEL_':3},'z':{}}");
        assertEquals(json(q1), ((Map) data(monitor.getAlarm())).get("Q1"));
        // An id that was asked for but has no alarms gives an empty map.
        assertEquals(json(q("{'Q1':" + q1 + ",'Q9':{}}")), data(monitor.getAlarm(Arrays.asList("Q1", "Q9"))));

        // Only items at level 1 or 2 remain, so y and z drop out of Q1.
        Map byLevels = (Map) data(monitor.getAlarmByLevels(Arrays.asList(1, 2)));
        assertEquals(json(q("{'x':{'报警级别':'紧急','_ALARMLEVEL_':1}}")), byLevels.get("Q1"));
        assertEquals(json(q("{'w':{'报警级别':'严重','_ALARMLEVEL_':2}}")), byLevels.get("Q2"));
        // An empty level list filters nothing.
        assertEquals(data(monitor.getAlarm()), data(monitor.getAlarmByLevels(Collections.<Integer>emptyList())));
        // Q2 has no item at level 3, so it is left out entirely.
        assertEquals(json(q("{'Q1':{'y':{'报警级别':'一般','_ALARMLEVEL_':3}}}")),
                data(monitor.getAlarm(Arrays.asList("Q1", "Q2"), Arrays.asList(3))));
        assertEquals(json(q("{'紧急':1,'严重':2,'一般':3,'提示':4}")), data(monitor.getAlarmMapping()));

        // a device's alarms from two sources are shown together
        stream().pushAlarm(q("{'_KEY_':'q1b','_DATA_':{'Q1':{'v':{}}}}"));
        assertEquals(json(q("{'x':{'报警级别':'紧急','_ALARMLEVEL_':1},'y':{'报警级别':'一般','_ALARMLEVEL_':3},'z':{},'v':{}}")),
                ((Map) data(monitor.getAlarm(Arrays.asList("Q1")))).get("Q1"));
    }

    @Test
    public void monitorQueriesRoundAndFilter() throws Exception {
        IDataMonitor monitor = (IDataMonitor) WebApp.bean("dataMonitor");
        String m1 = q("{'t':{'value':'20.456'},'s':{'value':'','unit':'%'}}");
        stream().pushMonitor(q("{'_KEY_':'q2','_DATA_':{'M1':" + m1 + ",'M2':{'n':{'value':'-2.5'}}}}"));
        assertEquals(json(q("{'M1':" + m1 + ",'M9':{}}")), data(monitor.getMonitor(Arrays.asList("M1", "M9"))));
        // With one decimal and true, 20.456 becomes 20.5. The empty value of s is dropped while
        // its unit stays, and the absent M9 is left out.
        assertEquals(json(q("{'M1':{'t':{'value':'20.5'},'s':{'unit':'%'}}}")),
                data(monitor.getNewMonitorById(Arrays.asList("M1", "M9"), 1, true)));
        // Terms mix whole devices with device-to-items maps. With two decimals, -2.5 becomes -2.50
        // and 20.456 becomes 20.46, and the missing item u is left out.
        assertEquals(json(q("{'M2':{'n':{'value':'-2.50'}},'M1':{'t':{'value':'20.46'}}}")),
                data(monitor.getNewMonitor(q("['M2',{'M1':['t','u']}]"), 2, true)));
        // With false, the item u that was asked for but is missing appears as an empty map.
        assertEquals(json(q("{'M1':{'t':{'value':'20.5'},'u':{}}}")),
                data(monitor.getNewMonitorByTerm(q("{'M1':['t','u']}"), 1, false)));
        // Rounded queries leave the stored values unchanged.
        assertEquals(json(q("{'M1':" + m1 + "}")), data(monitor.getMonitor(Arrays.asList("M1"))));
        stream().pushMonitor(q("{'_KEY_':'q2b','_DATA_':{'M1':{'c':{'value':'1'}}}}"));
        assertEquals(json(q("{'t':{'value':'20.456'},'s':{'value':'','unit':'%'},'c':{'value':'1'}}")),
                ((Map) data(monitor.getMonitor(Arrays.asList("M1")))).get("M1"));
    }

    @Test
    public void monitorQueriesRefuseBadArgumentsAndResultsOverAMillionCharacters() throws Exception {
        IDataMonitor monitor = (IDataMonitor) WebApp.bean("dataMonitor");
        assertEquals("参数有空值", data(monitor.getNewMonitor("", 1, true)));
        // getNewMonitor takes an array of terms and getNewMonitorByTerm takes an object, so the
        // other shape is refused.
        assertEquals("参数格式有误", data(monitor.getNewMonitor("{}", 1, true)));
        assertEquals("参数格式有误", data(monitor.getNewMonitorByTerm("[]", 1, true)));

        char[] big = new char[1000000];
        Arrays.fill(big, 'x');
        stream().pushMonitor(q("{'_KEY_':'q3','_DATA_':{'BIG':{'t':{'value':'" + new String(big) + "'}}}}"));
        assertEquals(json(q("{'success':false,'data':'数据超过百万字符'}")),
                json(monitor.getNewMonitorById(Arrays.asList("BIG"), -1, false)));
        // Replacing q3 with empty data keeps the million-character value out of the static store
        // that later tests share.
        stream().pushMonitor(q("{'_KEY_':'q3','_DATA_':{}}"));
    }
}
