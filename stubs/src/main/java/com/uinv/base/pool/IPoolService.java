/* Stand-in for the host platform's class pool service (called members only): not the platform's code. */
package com.uinv.base.pool;

import java.util.Map;

public interface IPoolService {
    String getCLSID();

    Map getClassPool();

    Map getClassGroups();
}
