package com.norvabex.util;

/**
 * The operating system this JVM runs on, from the os.name property.
 */
public final class OS {
   public static final boolean OSX = System.getProperty("os.name").startsWith("Mac");
   public static final boolean WIN = System.getProperty("os.name").startsWith("Windows");
}
