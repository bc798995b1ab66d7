/* Stand-in for the host platform's user session: not the platform's code. It holds what it is given. */
package com.user;

import com.uinv.base.business.IDBService;

import java.util.Map;

public class UserSession {
    private final boolean flag;
    private Map user;
    private IDBService dbservice;

    public UserSession(boolean flag) {
        this.flag = flag;
    }

    public void initSession(Map user, IDBService dbservice) {
        this.user = user;
        this.dbservice = dbservice;
    }
}
