/*
 * Checks that LoaderConfig.loader() returns true and that its static CONFIG map then holds "IP"
 * under TSDD and "id" under bb.
 */
package com.norratec.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoaderConfigTest {

    @Test
    public void loadsWebConfigFromTheClasspath() {
        assertTrue(LoaderConfig.loader());
        assertEquals("IP", LoaderConfig.CONFIG.get("TSDD"));
        assertEquals("id", LoaderConfig.CONFIG.get("bb"));
    }
}
