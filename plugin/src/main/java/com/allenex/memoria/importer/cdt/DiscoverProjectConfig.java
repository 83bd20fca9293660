/*
 * A project config whose updateConfig does nothing, so every collection stays empty.
 */
package com.allenex.memoria.importer.cdt;

public class DiscoverProjectConfig extends AbstractProjectConfig {

    public void updateConfig() {
    }
}
