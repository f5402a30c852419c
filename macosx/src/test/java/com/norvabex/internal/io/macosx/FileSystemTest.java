/*
 * Tests the kqueue watcher through its public listener calls and its trash call. Each test makes a
 * fresh file under target and registers recorder listeners that queue event types. It then changes
 * the file and polls the queue up to ten seconds for the expected type.
 */
package com.norvabex.internal.io.macosx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norvabex.io.IStorageListener;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs in a JVM that stands in for macOS (os.name "Mac OS X"), with the stubs library.
 */
public class FileSystemTest {
   @Rule
   public TemporaryFolder folder = new TemporaryFolder(new File("target"));

   private final FileSystem fileSystem = new FileSystem();

   private static IStorageListener recorder(BlockingQueue<Integer> types) {
      return event -> types.add(event.getType());
   }

   /** Waits for an event of the given type, passing over others. */
   private static void await(BlockingQueue<Integer> types, int type) throws InterruptedException {
      // Starting at -1 makes the loop poll at least once. A poll that times out returns null and
      // fails the assertion, so a missing event fails the test after ten seconds instead of
      // hanging it.
      for (Integer next = -1; next != type;) {
         next = types.poll(10, TimeUnit.SECONDS);
         assertTrue("no event " + type, null != next);
      }
   }

   @Test
   public void reportsWriteThenDelete() throws Exception {
      File file = folder.newFile();
      BlockingQueue<Integer> types = new LinkedBlockingQueue<>();
      fileSystem.addStorageListener(file, recorder(types));

      Files.writeString(file.toPath(), "changed");
      // The delete can be preceded by other reported changes, so await passes over them until a 4
      // arrives.
      assertEquals(2, (int) types.poll(10, TimeUnit.SECONDS));
      Files.delete(file.toPath());
      await(types, 4);
   }

   @Test
   public void aThrowingListenerKeepsTheWatch() throws Exception {
      File file = folder.newFile();
      BlockingQueue<Integer> types = new LinkedBlockingQueue<>();
      // The listener records the event and then throws. The second write checks that the watch
      // still reports changes after that.
      fileSystem.addStorageListener(file, event -> {
         types.add(event.getType());
         throw new IllegalStateException("listener failed");
      });

      Files.writeString(file.toPath(), "changed");
      await(types, 2);
      Files.writeString(file.toPath(), "changed again");
      await(types, 2);
   }

   @Test
   public void removingOneOfTwoListenersKeepsTheOther() throws Exception {
      File file = folder.newFile();
      BlockingQueue<Integer> first = new LinkedBlockingQueue<>(), second = new LinkedBlockingQueue<>();
      IStorageListener firstListener = recorder(first);
      fileSystem.addStorageListener(file, firstListener);
      // Counts open descriptors before and after the second add; equal counts mean both listeners
      // share one descriptor.
      int descriptors = new File("/proc/self/fd").list().length;
      fileSystem.addStorageListener(file, recorder(second));
      assertEquals("one descriptor for both", descriptors, new File("/proc/self/fd").list().length);

      fileSystem.removeStorageListener(file, firstListener);
      Files.writeString(file.toPath(), "changed");
      await(second, 2);
      // Checked only after the second listener got its event, so the write had already been
      // delivered.
      assertTrue(first.isEmpty());
   }

   @Test
   public void deleteToTrashMovesTheFile() throws Exception {
      File file = folder.newFile();
      Files.writeString(file.toPath(), "kept");

      assertTrue(fileSystem.deleteToTrash(file));
      assertFalse(file.exists());
      // The trashed file is looked for by its original name under Trash/files in XDG_DATA_HOME.
      File trashed = new File(System.getenv("XDG_DATA_HOME"), "Trash/files/" + file.getName());
      assertEquals("kept", Files.readString(trashed.toPath()));
   }
}
