package com.norvabex.io;

import java.util.EventObject;

import org.eclipse.core.runtime.IPath;

/**
 * A change to a watched file: type 2 when it changed, 4 when it is gone.
 */
public class StorageEvent extends EventObject {
   private final int type;
   private final IPath[] causes;

   public StorageEvent(Object source, int type, IPath[] causes) {
      super(source);
      this.type = type;
      this.causes = causes;
   }

   public IPath[] getCauses() {
      return causes;
   }

   public int getType() {
      return type;
   }
}
