/*
 * Temporarily swaps the session's "user" attribute for a remote call. crossAccess installs a
 * replacement UserSession and returns the previous user together with the session. resAccess takes
 * those two values back to restore the attribute, or to remove it when the previous user was null.
 */
package com.norratec.service;

import com.uinv.base.business.IDBService;
import com.user.UserSession;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.codehaus.xfire.transport.http.XFireServletController;
import org.directwebremoting.WebContextFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class AccessService{

	@Autowired
	IDBService dbservice;

	
	public Map crossAccess() {
		Map map=new HashMap();
		UserSession user=null;
		HttpSession session=null;
		if(WebContextFactory.get()!=null) {
			session=WebContextFactory.get().getSession();
		}
		// Without a DWR context, the session comes from the XFire request and is created if
		// needed. Its user is initialised for the "admin" id, and the previous user returned stays
		// null. With a context, the replacement UserSession is stored without calling initSession.
		if(session==null) {
				HttpServletRequest request=XFireServletController.getRequest();
				session=request.getSession(true);
				Map uMap=new HashMap();
				uMap.put("_ID_", "admin");
				UserSession userSession=new UserSession(false);
				userSession.initSession(uMap, dbservice);
				session.setAttribute("user", userSession);
		}else {
			user=(UserSession) session.getAttribute("user");
			UserSession userSession=new UserSession(false);
			session.setAttribute("user", userSession);
		}
		map.put("user", user);
		map.put("session", session);
		return map;
	}
	public void resAccess(UserSession user,HttpSession session) {
		if(user==null) {
			session.removeAttribute("user");
		}else {
			session.setAttribute("user", user);
		}
	}
}
