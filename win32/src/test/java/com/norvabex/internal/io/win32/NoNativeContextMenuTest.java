/*
 * Checks that attachContextMenu, run without the native library, returns a plain SWT Menu whose
 * first item reads Open. The class is compared exactly, so a subclass would fail. The shell is
 * disposed in finally even when an assertion fails.
 */
package com.norvabex.internal.io.win32;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * Runs in a JVM without the native library, under Xvfb.
 */
public class NoNativeContextMenuTest {
   @Test
   public void fallsBackToTheDefaultMenu() throws Exception {
      Shell shell = new Shell(Display.getDefault());
      try {
         Menu attached = new FileSystem().attachContextMenu(shell, new Menu(shell, SWT.POP_UP),
               Set.of(new File("/tmp/a.txt")));
         assertEquals(Menu.class, attached.getClass());
         assertEquals("Open", attached.getItem(0).getText());
      } finally {
         shell.dispose();
      }
   }
}
