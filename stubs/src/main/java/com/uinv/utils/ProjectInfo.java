/* Stand-in for the host platform's project info: not the platform's code. A Spring bean of the web app's context. */
package com.uinv.utils;

import javax.servlet.ServletContext;

import org.springframework.web.context.ServletContextAware;

public class ProjectInfo implements ServletContextAware {
    private static String realPath = "";

    /** The web app's real path, ending in "/". */
    public static String getProjectRealPath() {
        return realPath;
    }

    @Override
    public void setServletContext(ServletContext context) {
        String path = context.getRealPath("/");
        realPath = path.endsWith("/") ? path : path + "/";
    }
}
