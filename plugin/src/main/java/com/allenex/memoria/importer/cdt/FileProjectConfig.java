/*
 * A project config bound to a file name, which defaults to project.cfg in the working directory.
 * Construction calls updateConfig, which opens and closes that file. An IOException, such as one
 * for a missing file, is caught, so construction never fails on it.
 */
package com.allenex.memoria.importer.cdt;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class FileProjectConfig extends AbstractProjectConfig {

    private static final String DEFAULT_FILENAME = "project.cfg";

    private String fileName;

    public FileProjectConfig() {
        this(DEFAULT_FILENAME);
    }

    public FileProjectConfig(String fileName) {
        this.fileName = fileName;
        updateConfig();
    }

    public void updateConfig() {
        try {
            BufferedReader reader = new BufferedReader(new FileReader(fileName));
            reader.close();
        } catch (IOException e) {

        }
    }
}
