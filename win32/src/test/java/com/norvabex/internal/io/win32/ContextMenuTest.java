/*
 * Tests how FileSystem.attachContextMenu manages its menu. A call returns a menu backed by a
 * native object. A second call while that menu is live is refused, and a call after it is disposed
 * succeeds. A call that fails must not block the next one. Empty path sets, and paths with
 * different parent folders, are rejected. Each test gets new fields, and the shell is disposed
 * after it.
 */
package com.norvabex.internal.io.win32;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.util.Collections;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Test;

/**
 * Runs under Xvfb, with the stubs library standing in for the Windows shell menu.
 */
public class ContextMenuTest {
   private final Display display = Display.getDefault();
   private final Shell shell = new Shell(display);
   private final Menu menu = new Menu(shell, SWT.POP_UP);
   private final FileSystem fileSystem = new FileSystem();
   private final Set<File> paths = Set.of(new File("/tmp/a.txt"), new File("/tmp/b.txt"));

   @After
   public void disposeShell() {
      // Disposing the shell also disposes the menus created on it, so each test starts without a
      // live menu.
      shell.dispose();
   }

   @Test
   public void attachesOneMenuAtATime() throws Exception {
      Menu attached = fileSystem.attachContextMenu(shell, menu, paths);
      // The menu's string form must not end with a zero native object, meaning a real native menu
      // was created.
      assertFalse(attached.toString().endsWith("nativeObject=0x0"));
      assertThrows(IllegalArgumentException.class, () -> fileSystem.attachContextMenu(shell, menu, paths));

      attached.dispose();
      // Once the first menu is disposed, attaching works again and returns a different menu.
      assertNotEquals(attached, fileSystem.attachContextMenu(shell, menu, paths));
   }

   @Test
   public void aFailedMenuFreesTheSlot() throws Exception {
      assertThrows(IllegalArgumentException.class, () -> fileSystem.attachContextMenu(shell, null, paths));
      // This call must succeed, which shows the rejected null menu did not keep the slot.
      fileSystem.attachContextMenu(shell, menu, paths);
   }

   @Test
   public void refusesEmptyOrMixedPaths() {
      assertThrows(IllegalArgumentException.class,
            () -> fileSystem.attachContextMenu(shell, menu, Collections.emptySet()));
      assertThrows(IllegalArgumentException.class,
            () -> fileSystem.attachContextMenu(shell, menu, Set.of(new File("/tmp/a"), new File("/var/b"))));
   }
}
