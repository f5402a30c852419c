package com.norvabex.io;

/**
 * Told of changes to a watched file.
 */
public interface IStorageListener {
   void storageChanged(StorageEvent event);
}
