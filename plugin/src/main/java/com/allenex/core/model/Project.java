package com.allenex.core.model;

/**
 * A project whose files a model builder may list.
 */
public class Project {
}
