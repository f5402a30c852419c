package com.norvabex.example;

import com.norvabex.internal.io.BaseFileSystem;
import com.norvabex.io.IStorageListener;
import com.norvabex.util.OS;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Watches the file named on the command line and prints each event's type (2 changed, 4 gone)
 * with the file, until standard input ends.
 */
public class Watch {
   public static void main(String[] args) throws IOException {
      File file = new File(args[0]).getAbsoluteFile();
      BaseFileSystem fileSystem = OS.OSX ? new com.norvabex.internal.io.macosx.FileSystem()
            : new com.norvabex.internal.io.win32.FileSystem();
      IStorageListener listener = event -> System.out.println(event.getType() + " " + file);

      fileSystem.addStorageListener(file, listener);
      System.in.transferTo(OutputStream.nullOutputStream());
      fileSystem.removeStorageListener(file, listener);
      // the macOS wait loop runs on a pool thread that would keep the JVM up
      System.exit(0);
   }
}
