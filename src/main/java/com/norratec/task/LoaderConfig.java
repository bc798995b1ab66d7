/*
 * Loads a JSON resource into a shared static map once, driven by Spring's scheduler: the first
 * scheduled run of init calls loader, which reads the resource, parses it, and swaps CONFIG only
 * on a successful parse.
 */
package com.norratec.task;

import com.uinv.manage.util.Loggers;
import com.uinv.utils.json.JSON;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 配置文件加载
 */
@Component("webserviceinit")
public class LoaderConfig {
    private static boolean pending = true;
    public static Map CONFIG = new HashMap();
    
    /**
     * 仅在首次调度时加载一次配置
     */
    @Scheduled(fixedDelay = 6000)
    public void init() {
        if (pending) {
            boolean success =LoaderConfig.loader();
            if(success){
                Loggers.dLog("包配置文件加载成功.");
            }else{
                Loggers.dLog("包配置文件加载失败!");
            }
        }
        // Cleared even after a failed load, so a failure is never retried by later runs.
        pending = false;
    }
    
    /**
     * 加载配置文件
     */
    @SuppressWarnings("unchecked")
    public  static boolean loader() {
        // A missing resource gives a null stream, which fails when the reader is built; that lands
        // in the catch and returns false.
        try (InputStream in = LoaderConfig.class.getResourceAsStream("/config/web-config.js");
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, "utf-8"))) {
            String buff = "";
            String line = "";
            while ((line = reader.readLine()) != null) {
                // Lines are trimmed and joined with no separator.
                buff += line.trim();
            }
            Map map = (Map) JSON.decodeByJackSon(buff, Map.class);
            // On a null parse result CONFIG keeps its previous map.
            if(null==map){
                return false;
            }
            CONFIG = map;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
