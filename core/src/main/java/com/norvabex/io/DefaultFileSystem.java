package com.norvabex.io;

import java.io.File;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * The file system taken where a native one lacks the code for a feature; it builds the context
 * menu from plain SWT items.
 */
public class DefaultFileSystem {
   private static final DefaultFileSystem INSTANCE = new DefaultFileSystem();

   public static DefaultFileSystem getInstance() {
      return INSTANCE;
   }

   /**
    * Returns a menu under the given menu with one entry that opens the given files.
    */
   public Menu attachContextMenu(Control control, Menu menu, Set<File> paths) {
      Menu contextMenu = new Menu(menu);
      MenuItem open = new MenuItem(contextMenu, SWT.PUSH);
      open.setText("Open");
      open.addListener(SWT.Selection, event -> {
         for (File path : paths)
            Program.launch(path.getAbsolutePath());
      });
      return contextMenu;
   }
}
