/* Stand-in for the host platform's collected/drawing data service (called members only): not the platform's code. */
package com.uinv.manage.business.interfaces;

import java.util.List;
import java.util.Map;

public interface IBaseMatrix {
    List<Map> mixGoldData(List<Map> list);

    List<Map> filterVisioDataToUser(List<Map> list, String kind);
}
