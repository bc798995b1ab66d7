/* Stand-in for the host platform's call result: not the platform's code. toString is {"success":..,"data":..}. */
package com.uinv.utils;

import com.uinv.utils.json.JSON;

import java.util.LinkedHashMap;
import java.util.Map;

public class Return {
    private boolean success = false;
    private Object data = null;

    public static Return successReturn(Object data) {
        Return ret = new Return();
        ret.Success(data);
        return ret;
    }

    public void Success(Object data) {
        this.success = true;
        this.data = data;
    }

    public void Error(String message) {
        this.success = false;
        this.data = message;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("success", success);
        map.put("data", data);
        return JSON.encodeByJackSon(map);
    }
}
