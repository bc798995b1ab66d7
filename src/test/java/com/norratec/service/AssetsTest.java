/*
 * Tests the assetsdata bean's save, query, delete and update calls directly, along with the
 * validation behind DataStream's rack and wiring operations. That validation requires a push type,
 * valid JSON, known types and required fields, keeps the stored type on update, and matches ids
 * literally. Stored CIs are read back through WebApp.ci.
 */
package com.norratec.service;

import static com.norratec.WebApp.DELETED_1;
import static com.norratec.WebApp.UPDATED_1;
import static com.norratec.WebApp.ci;
import static com.norratec.WebApp.data;
import static com.norratec.WebApp.json;
import static com.norratec.WebApp.q;
import static com.norratec.WebApp.stream;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norratec.WebApp;
import com.uinv.base.business.IDBService;
import com.uinv.utils.Return;
import com.uinv.utils.json.JSON;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The Assets bean's calls that DataStream does not reach, and the rules that saving and updating rest on. */
public class AssetsTest {

    /**
     * Fetched on each call, which also starts the web app if needed.
     */
    private static Assets assets() throws Exception {
        return (Assets) WebApp.bean("assetsdata");
    }

    /**
     * Builds the type-to-records map that saveAssets takes, with the records parsed from
     * single-quoted JSON.
     */
    private static Map<String, Object> ofType(String type, String records) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(type, JSON.decodeByJackSon(q(records), List.class));
        return map;
    }

    @Test
    public void getAssetsAndDeleteAssetsByType() throws Exception {
        assets().saveAssets(ofType("网络设备", "[{'编号':'N1','名称':'n','所属':'DC'},{'编号':'N2','名称':'n','所属':'DC'}]"));
        String got = assets().getAssets("网络设备").toString();
        // Each saved 编号 shows up as the record's _ID_.
        assertTrue(got, got.contains("\"_ID_\":\"N1\"") && got.contains("\"_ID_\":\"N2\""));

        Map<String, Object> delete = json(q("{'_TYPE_':'网络设备','_DATA_':['N1','N404']}"));
        Return deleted = assets().deleteAssets(delete);
        // A missing id does not fail the batch, and the reply names it.
        assertTrue(deleted.isSuccess() && deleted.toString().contains("N404"));
        assertNull(ci("N1"));
        assertFalse(assets().deleteAssets(json(q("{'_TYPE_':'配线','_DATA_':['N2']}"))).isSuccess());
        assertFalse(assets().deleteAssets(json(q("{'_TYPE_':'机柜','_DATA_':['N2']}"))).isSuccess());
        // These two types, and an empty id list, are refused, and N2 stays stored.
        assertFalse(assets().deleteAssets(json(q("{'_TYPE_':'网络设备','_DATA_':[]}"))).isSuccess());
        assertNotNull(ci("N2"));
    }

    @Test
    public void updateCiAndCis() throws Exception {
        assets().saveAssets(ofType("网络设备", "[{'编号':'U1','名称':'u','所属':'DC'}]"));
        // updateCi changes only the given attributes, so 所属 keeps DC.
        assertEquals(true, assets().updateCi("U1", json(q("{'名称':'u2'}"))).get("success"));
        assertEquals("u2", ci("U1").get("名称"));
        assertEquals("DC", ci("U1").get("所属"));
        // An id with no stored CI gives success false.
        assertEquals(false, assets().updateCi("U404", new HashMap()).get("success"));

        Map<String, Map> cis = new HashMap<String, Map>();
        cis.put("U1", json(q("{'名称':'u3'}")));
        cis.put("U404", new HashMap());
        // A mixed batch still succeeds and names the unknown id in msg, and the stored type is
        // kept.
        Map updated = assets().updateCis(cis);
        assertEquals(true, updated.get("success"));
        assertTrue(updated.get("msg").toString().contains("[U404]"));
        assertEquals("u3", ci("U1").get("名称"));
        assertEquals("网络设备", ci("U1").get("_TYPE_"));
        // A batch in which no id is stored fails.
        assertEquals(false, assets().updateCis(Collections.<String, Map>singletonMap("U404", new HashMap())).get("success"));
    }

    @Test
    public void replaceModeSaveDropsTheOthersDataSourceFirst() throws Exception {
        Map other = json(q("{'_TYPE_':'服务器','编号':'O1','名称':'o','所属':'DC'}"));
        // O1 is stored directly through poolservice, with this escaped attribute set to OTHERS.
        other.put("_\u6570\u636E\u6E90_", "OTHERS");
        ((IDBService) WebApp.bean("poolservice")).saveOrUpdateCI(Collections.<Map>singletonList(other));
        // Saving with false removes the OTHERS record O1 before storing O2.
        assertTrue(assets().saveAssets(false, ofType("服务器", "[{'编号':'O2','名称':'o','所属':'DC'}]")).isSuccess());
        assertNull(ci("O1"));
        assertNotNull(ci("O2"));
    }

    @Test
    public void refusesRecordsWithoutPushTypeAndTextThatIsNotJson() throws Exception {
        // Both a single object and an array are checked, and each of the four operations reports
        // the missing push type.
        for (String records : new String[] { q("{'编号':'X1'}"), q("[{'编号':'X1'}]") }) {
            assertEquals("数据错误:缺少[推送类型]字段", data(stream().addRackEquipment(records)));
            assertEquals("数据错误:缺少[推送类型]字段", data(stream().updateRackEquipment(records)));
            assertEquals("数据错误:缺少[推送类型]字段", data(stream().addWiring(records)));
            assertEquals("数据错误:缺少[推送类型]字段", data(stream().updateWiring(records)));
        }
        // Plain text and cut-off JSON are both refused as a format mismatch.
        for (String text : Arrays.asList("X1", "{'编号'")) {
            assertEquals("数据格式不符", data(stream().addRackEquipment(text)));
            assertEquals("数据格式不符", data(stream().updateRackEquipment(text)));
            assertEquals("数据格式不符", data(stream().addWiring(text)));
            assertEquals("数据格式不符", data(stream().updateWiring(text)));
        }
        assertEquals("数据为空", data(stream().addRackEquipment("")));
        // Empty text is reported as empty by addRackEquipment but as a format error by
        // deleteWiring.
        assertEquals("数据格式不符", data(stream().deleteWiring("")));
        assertNull(ci("X1"));
    }

    @Test
    public void reportsUnknownTypesAndMissingRequiredFields() throws Exception {
        // Three faults: the unknown type 灯, W5 without 终点, and a record with neither 编号 nor 终点.
        // The reasons arrive as JSON text, hence the escaped quotes.
        Map failed = json(stream().addWiring(q("[{'推送类型':'灯','编号':'L1'},{'推送类型':'配线','编号':'W5','起点':'a'},{'推送类型':'配线','起点':'a'}]")));
        String reasons = failed.get("data").toString();
        assertEquals(false, failed.get("success"));
        assertTrue(reasons, reasons.contains("数据错误:[W5]数据项缺少【[\\\"终点\\\"]】关键字配置项"));
        assertTrue(reasons, reasons.contains("数据错误:[{") && reasons.contains("缺少【[\\\"编号\\\",\\\"终点\\\"]】"));
        assertTrue(reasons, reasons.contains("配置错误:[资产配置表]的类池中没有配置以下【[\\\"灯\\\"]】项"));

        // 配线 is refused by the rack operation, whose reply names that type, and W6 is not stored.
        String outsideGroup = data(stream().addRackEquipment(q("{'推送类型':'配线','编号':'W6','起点':'a','终点':'b'}"))).toString();
        assertTrue(outsideGroup, outsideGroup.contains("[\"配线\"]"));
        assertNull(ci("W6"));
    }

    @Test
    public void updateKeepsTheStoredTypeAndNeedsAStoredRecord() throws Exception {
        stream().addRackEquipment(q("{'推送类型':'服务器','编号':'Y1','名称':'y','所属':'DC'}"));
        // Four refusals: Y1 pushed as 机柜 though stored as 服务器, Y404 not stored, a record without
        // 编号, and the unknown 灯.
        Map refused = json(stream().updateRackEquipment(q("[{'推送类型':'机柜','编号':'Y1','名称':'z','所属':'DC'},"
                + "{'推送类型':'机柜','编号':'Y404'},{'推送类型':'机柜','名称':'z'},{'推送类型':'灯','编号':'Y1'}]")));
        assertEquals(false, refused.get("success"));
        String reasons = refused.get("data").toString();
        assertTrue(reasons, reasons.contains("[Y1]") && reasons.contains("服务器") && reasons.contains("[Y404]") && reasons.contains("[灯]"));
        // The reasons text parses as a JSON list of four entries.
        assertEquals(4, ((List) JSON.decodeByJackSon(reasons, List.class)).size());
        assertEquals("y", ci("Y1").get("名称"));

        // a type in the asset group that the class pool lacks is refused, and the others are updated
        List<String> group = ((IDBService) WebApp.bean("poolservice")).getClassGroup("资产");
        group.add("交换机");
        try {
            String updated = data(stream().updateRackEquipment(q("[{'推送类型':'服务器','编号':'Y1','名称':'y2'},{'推送类型':'交换机','编号':'Y1'}]"))).toString();
            // Y1 is updated, and the 交换机 record is reported as missing from the class pool.
            assertTrue(updated, updated.startsWith(UPDATED_1) && updated.contains("[交换机]"));
        } finally {
            group.remove("交换机");
        }
        assertEquals("y2", ci("Y1").get("名称"));
    }

    @Test
    public void idsWithQueryCharactersMatchLiterally() throws Exception {
        // At run time this text is K\\(1)-a:b \"c\", which JSON decoding turns into the id
        // K\(1)-a:b "c" read at the end. Its backslash, brackets, colon, space and quotes must be
        // matched literally.
        String id = "K\\\\(1)-a:b \\\"c\\\"";
        stream().addRackEquipment(q("{'推送类型':'服务器','编号':'" + id + "','名称':'k','所属':'DC'}"));
        assertEquals(UPDATED_1, data(stream().updateRackEquipment(q("{'推送类型':'服务器','编号':'" + id + "','名称':'k2','所属':'DC'}"))));
        assertEquals(DELETED_1, data(stream().deleteRackEquipment(q("['" + id + "']"))));
        assertNull(ci("K\\(1)-a:b \"c\""));
    }
}
