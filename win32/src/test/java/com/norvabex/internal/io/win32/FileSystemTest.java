/*
 * Tests FileSystem against files in a temporary folder under target. Storage listeners must get
 * events for a write and a delete, and none after removal, and removal must close the inotify
 * handle it opened. deleteToTrash must move a file into the trash folder under XDG_DATA_HOME.
 * readSymbolicLink must strip a prefix from link targets and fail on a regular file. Symbolic link
 * support must follow the os.version system property.
 */
package com.norvabex.internal.io.win32;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norvabex.internal.io.AbstractFileSystem.Feature;
import com.norvabex.io.IStorageListener;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileSystemTest {
   @Rule
   public TemporaryFolder folder = new TemporaryFolder(new File("target"));

   private final FileSystem fileSystem = new FileSystem();

   @Test
   public void reportsWriteThenDelete() throws Exception {
      File file = folder.newFile();
      BlockingQueue<Integer> types = new LinkedBlockingQueue<>();
      fileSystem.addStorageListener(file, event -> types.add(event.getType()));

      Files.writeString(file.toPath(), "changed");
      // The write must produce event type 2 within ten seconds.
      assertEquals(2, (int) types.poll(10, TimeUnit.SECONDS));
      Files.delete(file.toPath());
      // Polls until type 4 arrives and skips any other types on the way. A poll that waits ten
      // seconds and gets nothing returns null, which fails the assertion. The loop starts at 2
      // only so that it runs at least once.
      for (Integer type = 2; type != 4;) {
         type = types.poll(10, TimeUnit.SECONDS);
         assertTrue("no event 4", null != type);
      }
   }

   /** Counts the open inotify instances, the stubs library's change notification handles. */
   private static int notificationHandles() throws IOException {
      // Counts the entries in /proc/self/fd whose link reads anon_inode:inotify.
      int count = 0;
      for (File fd : new File("/proc/self/fd").listFiles())
         if (fd.exists() && "anon_inode:inotify".equals(Files.readSymbolicLink(fd.toPath()).toString()))
            count++;
      return count;
   }

   @Test
   public void noEventsAfterRemove() throws Exception {
      File file = folder.newFile();
      BlockingQueue<Integer> types = new LinkedBlockingQueue<>();
      IStorageListener listener = event -> types.add(event.getType());
      // Taken before the listener is added, so an equal count afterwards shows that removal closed
      // the handle it opened.
      int handles = notificationHandles();
      fileSystem.addStorageListener(file, listener);
      fileSystem.removeStorageListener(file, listener);
      assertEquals("handle closed", handles, notificationHandles());

      Files.writeString(file.toPath(), "changed");
      // A null after a one-second wait means no event was delivered.
      assertNull(types.poll(1, TimeUnit.SECONDS));
   }

   @Test
   public void deleteToTrashMovesTheFile() throws Exception {
      File file = folder.newFile();
      Files.writeString(file.toPath(), "kept");

      assertTrue(fileSystem.deleteToTrash(file));
      assertFalse(file.exists());
      // The trashed copy is expected at XDG_DATA_HOME/Trash/files/ under its original name.
      File trashed = new File(System.getenv("XDG_DATA_HOME"), "Trash/files/" + file.getName());
      assertEquals("kept", Files.readString(trashed.toPath()));
   }

   private String readLinkTo(String target) throws IOException {
      // The link name uses the target's length to keep the links in one test apart: the three
      // targets below are 9, 17 and 5 characters long.
      File link = new File(folder.getRoot(), "link" + target.length());
      Files.createSymbolicLink(link.toPath(), Paths.get(target));
      return fileSystem.readSymbolicLink(link.getPath());
   }

   @Test
   public void readSymbolicLinkStripsThePrefix() throws Exception {
      // The \??\ prefix is removed to give C:\t1, the UNC form becomes \\srv\share, and a target
      // without a prefix is returned unchanged.
      assertEquals("C:\\t1", readLinkTo("\\??\\C:\\t1"));
      assertEquals("\\\\srv\\share", readLinkTo("\\??\\UNC\\srv\\share"));
      assertEquals("plain", readLinkTo("plain"));
   }

   @Test(expected = IOException.class)
   public void readSymbolicLinkOfNoLinkFails() throws Exception {
      // A regular file is not a link, so this must throw IOException.
      fileSystem.readSymbolicLink(folder.newFile().getPath());
   }

   @Test
   public void createSymLinkFromVersionSix() {
      // The original value is saved so the finally block can restore it for the other tests.
      String version = System.getProperty("os.version");
      try {
         System.setProperty("os.version", "5.1");
         // A new FileSystem is built after each property change. Version 5.1 must lack the
         // feature, while 6.1 and 10.0 must have it.
         assertFalse(new FileSystem().isSupportedNative(Feature.CREATE_SYM_LINK));
         System.setProperty("os.version", "6.1");
         assertTrue(new FileSystem().isSupportedNative(Feature.CREATE_SYM_LINK));
         System.setProperty("os.version", "10.0");
         assertTrue(new FileSystem().isSupportedNative(Feature.CREATE_SYM_LINK));
      } finally {
         System.setProperty("os.version", version);
      }
   }
}
