package com.zenlanex.stardunk;

/**
 * Marker implemented by the glue classes; it declares nothing.
 */
public interface Config {
}
