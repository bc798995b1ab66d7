package com.norratec;

import com.norratec.service.DataStream;
import com.uinv.base.service.IMoonService;
import com.uinv.base.service.Neo4jTools;
import com.uinv.utils.SpringContextUtil;
import com.uinv.utils.json.JSON;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The module as it starts: its web.xml, Spring XML, stand-ins and config files, in an embedded Jetty
 * on this machine, started once for all tests. Its real path holds WEB-INF/classes/config, as the war's does.
 */
public class WebApp {
    /** Assets' replies for one record saved, updated, deleted (its own escaped text). */
    public static final String SAVED_1 = "\u6210\u529F\u4FDD\u5B58[1]\u6761\u6570\u636E";
    public static final String UPDATED_1 = "\u6210\u529F\u66F4\u65B0[1]\u6761\u6570\u636E";
    public static final String DELETED_1 = "\u6210\u529F\u5220\u9664[1]\u6761\u6570\u636E";

    private static String base;

    /** The app's base URL, http://127.0.0.1:PORT/tsdd. */
    public static synchronized String base() throws Exception {
        if (base == null) {
            Path root = Paths.get("target/test-webapp");
            copy("src/main/webapp/WEB-INF/web.xml", root.resolve("WEB-INF/web.xml"));
            copy("target/classes/config/web-config.js", root.resolve("WEB-INF/classes/config/web-config.js"));
            copy("target/classes/config/alarm/alarm.config", root.resolve("WEB-INF/classes/config/alarm/alarm.config"));
            Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
            WebAppContext webapp = new WebAppContext(root.toString(), "/tsdd");
            webapp.setParentLoaderPriority(true);
            webapp.setThrowUnavailableOnStartupException(true);
            server.setHandler(webapp);
            server.start();
            base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/tsdd";
        }
        return base;
    }

    private static void copy(String from, Path to) throws Exception {
        Files.createDirectories(to.getParent());
        Files.copy(Paths.get(from), to, StandardCopyOption.REPLACE_EXISTING);
    }

    public static Object bean(String name) throws Exception {
        base();
        return SpringContextUtil.getBean(name);
    }

    /** A DataStream as XFire makes one for each request. */
    public static DataStream stream() throws Exception {
        base();
        return new DataStream();
    }

    /** A stored CI's attributes, or null. */
    public static Map ci(String id) throws Exception {
        return Neo4jTools.node2map(((IMoonService) bean("poolservice")).getNode(id));
    }

    /** JSON text written with single quotes. */
    public static String q(String text) {
        return text.replace('\'', '"');
    }

    public static Map json(String text) {
        return (Map) JSON.decodeByJackSon(text, Map.class);
    }

    /** The data of a Return's JSON text. */
    public static Object data(String returned) {
        return json(returned).get("data");
    }

    /** Calls an operation without arguments over SOAP and gives its result text. */
    public static String soap(String service, String namespace, String operation) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base() + "/services/" + service).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        connection.setRequestProperty("SOAPAction", "\"\"");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><n:" + operation
                    + " xmlns:n=\"" + namespace + "\"/></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8));
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(connection.getInputStream())
                .getElementsByTagNameNS("*", "out").item(0).getTextContent();
    }
}
