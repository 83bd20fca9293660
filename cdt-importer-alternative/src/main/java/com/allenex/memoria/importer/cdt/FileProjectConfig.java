package com.allenex.memoria.importer.cdt;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/** 
 * <i>CDTeed</i>
 *  
 * File project configuration, bound to a configuration file name.
 */
public class FileProjectConfig extends AbstractProjectConfig {

	private static final String DEFAULT_FILENAME = "project.cfg";
	
	private String fileName;
	
	
	public FileProjectConfig() {
		this(DEFAULT_FILENAME);
	}
	
	/**
	 * The file is opened at construction time. A relative name resolves against the process
	 * working directory.
	 */
	public FileProjectConfig(final String fileName) {
		this.fileName = fileName;
		updateConfig();
	}
	
	@Override
	public void updateConfig() {
		
		try {
			// Only checks that the file can be opened. Any IOException, including a missing file,
			// is swallowed, so construction never fails on it.
			BufferedReader buffer= new BufferedReader(new FileReader(fileName));
			
			buffer.close();
		
		} catch (IOException e) {
			// a missing or unreadable file is ignored
			return;
		}
		
		return;
	}
	
	
}
