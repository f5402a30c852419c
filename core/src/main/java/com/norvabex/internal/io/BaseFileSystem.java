package com.norvabex.internal.io;

import com.norvabex.io.IStorageListener;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the native file systems: the features a platform serves natively, the native library
 * they share, and the storage listener and trash calls each platform implements.
 */
public abstract class BaseFileSystem extends AbstractFileSystem {
   private static final Logger LOG = LoggerFactory.getLogger(BaseFileSystem.class);

   static {
      // Without the library each native call throws UnsatisfiedLinkError, which callers handle.
      try {
         System.loadLibrary("norvabexfs");
      } catch (UnsatisfiedLinkError e) {
         LOG.warn("No native library: " + e.getMessage());
      }
   }

   private final EnumSet<Feature> features;
   protected final int supportedAttributes;

   protected BaseFileSystem(EnumSet<Feature> features, int supportedAttributes) {
      this.features = features;
      this.supportedAttributes = supportedAttributes;
   }

   public abstract void addStorageListener(File file, IStorageListener listener);

   protected abstract boolean deleteToTrash(File file);

   public boolean isSupportedNative(Feature feature) {
      return features.contains(feature);
   }

   protected void onNativeError(UnsatisfiedLinkError error, Feature feature) {
      LOG.error("Native code missing for " + feature, error);
   }

   private native String nReadSymbolicLink(String file) throws IOException;

   public String readSymbolicLink(String file) throws UnsupportedOperationException, IOException {
      if (!isSupportedNative(Feature.READ_SYM_LINK))
         throw new UnsupportedOperationException("readSymbolicLink");

      return nReadSymbolicLink(file);
   }

   public abstract void removeStorageListener(File file, IStorageListener listener);
}
