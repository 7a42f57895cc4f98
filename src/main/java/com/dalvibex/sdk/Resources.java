/*
 * Empty class with no fields or methods, holding no state.
 */
package com.dalvibex.sdk;

public class Resources {

}
