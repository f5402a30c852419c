/*
 * Watches files for changes on macOS through a kqueue and native calls, passes vnode events to
 * registered storage listeners, and moves files to the trash natively. Adding a listener creates
 * the kqueue on first use, opens the path for events only, registers a vnode filter tagged with
 * the path's hash, and starts one background waiter task. The waiter reads events, maps each to a
 * subscription by descriptor and tag, watches the path again after a rename, delete or revoke, and
 * notifies listeners. The kqueue, the waiter task and the subscription list are shared between
 * callers and the waiter, and listener changes are synchronized on the instance.
 */
package com.norvabex.internal.io.macosx;

import com.norvabex.internal.io.AbstractFileSystem;
import com.norvabex.internal.io.BaseFileSystem;
import com.norvabex.io.IStorageListener;
import com.norvabex.io.StorageEvent;
import com.norvabex.util.OS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class FileSystem extends BaseFileSystem {
   /**
    * One watched path with its event-only descriptor, the tag sent as kevent udata and its
    * listeners; incoming events are matched on descriptor and tag together.
    */
   private static class StorageSubscription {
      public final String path;
      public final int fileDesc;
      public final int udata;

      /**
       * Copy-on-write so the waiter can iterate in notifyListeners while other threads add or
       * remove listeners.
       */
      private final List<IStorageListener> listeners = new CopyOnWriteArrayList<>();
      // read-only view of listeners
      private final List<IStorageListener> umListeners = Collections.unmodifiableList(listeners);

      public StorageSubscription(String path, int fileDesc, int udata) {
         this.path = path;
         this.fileDesc = fileDesc;
         this.udata = udata;
      }

      public void addListener(IStorageListener listener) {
         // A duplicate is ignored with a warning, so each listener hears each event of this
         // subscription at most once.
         if (!listeners.contains(listener)) {
            listeners.add(listener);
            if (LOG.isInfoEnabled())
               LOG.info("Add listener to subscription: " + this + " " + listener);
         } else
            LOG.warn("Listener already exists: " + this + " " + listener);
      }

      List<IStorageListener> getListeners() {
         return umListeners;
      }

      public void notifyListeners(StorageEvent event) {
         for (IStorageListener listener : listeners)
            listener.storageChanged(event);
      }

      /**
       * Returns the count left; removeStorageListener drops the whole subscription when it reaches
       * zero.
       */
      public int removeListener(IStorageListener listener) {
         if (listeners.remove(listener)) {
            if (LOG.isInfoEnabled())
               LOG.info("Remove listener to subscription: " + this + " " + listener);
         } else
            LOG.warn("No listener to Remove to subscription: " + this + " " + listener);

         return listeners.size();
      }

      @Override
      public String toString() {
         return "path='" + path + "', fileDesc=" + fileDesc + ", udata=" + udata;
      }
   }

   private static final Logger LOG = LoggerFactory.getLogger(FileSystem.class);
   private static final IPath[] EMPTY_PATH_CAUSES = new IPath[] { Path.EMPTY };
   private static final int EV_ADD = 0x0001;
   private static final int EV_CLEAR = 0x0020;
   private static final int EV_DELETE = 0x0002;
   private static final int EV_DISABLE = 0x0008;
   private static final int EV_ENABLE = 0x0004;
   private static final int EVFILT_VNODE = -4;
   /**
    * Null on other platforms, and then ensureKEventWait starts no waiter, so no events are ever
    * read.
    */
   private static final ExecutorService exec = (OS.OSX || OS.WIN) ? Executors.newCachedThreadPool() : null;
   // kevent
   private static final int KEVENT_FFLAGS = 3;
   /**
    * Indices into the six-int event array, laid out as ident, filter, flags, fflags, data, udata;
    * flags and data are not read.
    */
   private static final int KEVENT_FILTER = 1;
   private static final int KEVENT_IDENT = 0;
   private static final int KEVENT_UDATA = 5;
   private static final int KEVENT_WAIT_TIMEOUT = 30;
   private static final int O_EVTONLY = 0x8000;
   // NOTE: vnode flags for storage listeners
   private static final int NOTE_ATTRIB = 0x0008;
   private static final int NOTE_DELETE = 0x0001;
   private static final int NOTE_EXTEND = 0x0004;
   private static final int NOTE_LINK = 0x0010;
   private static final int NOTE_RENAME = 0x0020;
   private static final int NOTE_REVOKE = 0x0040;
   private static final int NOTE_WRITE = 0x0002;
   private static final int S_IFLNK = 40960;
   /**
    * Non-null while a waiter task has been submitted; cleared when the queue closes or a listener
    * throws, so a new waiter can start.
    */
   private volatile Runnable keventWait;
   /**
    * -1 means no queue; volatile so the waiter sees a close or a replacement made on another
    * thread.
    */
   private volatile int kqueue = -1;

   private final List<StorageSubscription> subscriptions = new CopyOnWriteArrayList<>();

   public FileSystem() {
      super(EnumSet.of(AbstractFileSystem.Feature.COPY, AbstractFileSystem.Feature.COMPARE_BB,
            AbstractFileSystem.Feature.GET_FILE_INFO, AbstractFileSystem.Feature.SET_FILE_INFO,
            AbstractFileSystem.Feature.CREATE_SYM_LINK, AbstractFileSystem.Feature.READ_SYM_LINK,
            AbstractFileSystem.Feature.MOVE_TO_TRASH, AbstractFileSystem.Feature.DIR_LIST,
            AbstractFileSystem.Feature.URL_EX, AbstractFileSystem.Feature.GET_USER,
            AbstractFileSystem.Feature.GET_GROUP), 268369920);
   }

   @Override
   public synchronized void addStorageListener(File file, IStorageListener listener) {
      // Creates the queue on first use; if the native call fails the value stays -1 and the
      // listener is dropped with a warning.
      int kqueue = getKQueue(true);

      if (kqueue > -1) {
         String path = file.getAbsolutePath();
         // The lookup ignores case, so "/a/File" and "/a/file" share one subscription.
         StorageSubscription subscription = getStorageSubscription(path);

         if (null == subscription) {
            List<IStorageListener> listeners = new ArrayList<>();
            listeners.add(listener);
            addStorageSubscription(path, listeners, kqueue);
         } else
            subscription.addListener(listener);
      } else
         LOG.warn("FAILED to get queue " + file);
   }

   /**
    * Returns null when the path cannot be opened or registered, in which case none of the given
    * listeners are attached.
    */
   private StorageSubscription addStorageSubscription(String path, List<IStorageListener> listeners, int kqueue) {
      StorageSubscription subscription = null;

      if (kqueue > -1) {
         int[] fd = new int[] { -1 };
         if (0 == open(path, O_EVTONLY, fd)) {
            subscription = new StorageSubscription(path, fd[0], path.hashCode());
            // Listed before registration so events arriving at once can be matched; on failure
            // removeStorageSubscription takes it out again and closes the descriptor.
            subscriptions.add(subscription);

            // Flags are EV_ADD|EV_ENABLE|EV_CLEAR = 0x25 and fflags are all seven NOTE bits =
            // 0x7F; EV_CLEAR resets the filter state after each event is read.
            int[] kevent = new int[] { fd[0], EVFILT_VNODE,
                  EV_ADD | EV_ENABLE | EV_CLEAR,
                  NOTE_ATTRIB | NOTE_DELETE | NOTE_EXTEND | NOTE_WRITE | NOTE_LINK | NOTE_RENAME | NOTE_REVOKE, 0,
                  subscription.udata };

            if (0 == kevent(kqueue, kevent, null, 0)) {
               for (IStorageListener listener : listeners)
                  subscription.addListener(listener);

               if (LOG.isInfoEnabled())
                  LOG.info("Add new subscription " + subscription);

               ensureKEventWait(kqueue);
            } else {
               LOG.warn("FAILED to Add new subscription " + subscription);
               removeStorageSubscription(subscription);
               subscription = null;
            }
         } else
            LOG.warn("FAILED to open new subscription " + path);
      } else
         LOG.warn("No queue Add new subscription " + path);

      return subscription;
   }

   private native void close(int fileDesc);

   /**
    * Called by the waiter under the instance lock; clearing keventWait lets the next
    * ensureKEventWait start a fresh waiter, and the finally empties the list even if a close
    * throws.
    */
   private void closeKQueue() {
      if (kqueue != -1) {
         close(kqueue);
         kqueue = -1;
      }

      keventWait = null;

      try {
         for (StorageSubscription subscription : subscriptions)
            close(subscription.fileDesc);
      } finally {
         subscriptions.clear();
      }
   }

   @Override
   protected boolean deleteToTrash(File file) {
      return moveToTrash(file.getParentFile().getAbsolutePath(), file.getName());
   }

   /**
    * Synchronized so two callers cannot submit two waiters; the captured queue lets the waiter
    * stop once the field no longer matches it.
    */
   private synchronized void ensureKEventWait(final int kqueue) {
      if (null != exec && kqueue != -1) {
         if (null == keventWait) {
            keventWait = new Runnable() {
               public void run() {
                  keventWait(kqueue);
               }
            };
            exec.execute(keventWait);
         }
      }
   }

   /**
    * With create false this only reads the field; the local array shadows the field until the
    * native call fills it.
    */
   private int getKQueue(boolean create) {
      if (kqueue == -1 && create) {
         int[] kqueue = new int[] { -1 };

         if (0 == kqueue(kqueue))
            this.kqueue = kqueue[0];
      }

      return kqueue;
   }

   /**
    * Returns null when the subscription was already removed, and the waiter then skips the event.
    */
   private StorageSubscription getStorageSubscription(int fileDesc, int udata) {
      for (StorageSubscription subscription : subscriptions) {
         if (subscription.fileDesc == fileDesc && subscription.udata == udata) {
            if (LOG.isInfoEnabled())
               LOG.info("Get storage subscription by desc: " + fileDesc + ": " + subscription);

            return subscription;
         }
      }

      if (LOG.isInfoEnabled())
         LOG.info("NO storage subscription by desc: " + fileDesc);

      return null;
   }

   private StorageSubscription getStorageSubscription(String path) {
      for (StorageSubscription subscription : subscriptions) {
         if (subscription.path.equalsIgnoreCase(path)) {
            if (LOG.isInfoEnabled())
               LOG.info("Get storage subscription by path: " + path + ": " + subscription);

            return subscription;
         }
      }

      if (LOG.isInfoEnabled())
         LOG.info("NO storage subscription by path: " + path);

      return null;
   }

   private native int kevent(int kqueue, int[] changeList, int[] eventList, int timeout);

   /**
    * keventIsPopulated means the array already holds the event read by the rename look-ahead, so
    * the next pass handles it without a new read.
    */
   private void keventWait(final int kqueue) {
      boolean keventIsPopulated = false;
      int errno = 0;
      int[] kevent = new int[6];

      while (true) {
         if (!keventIsPopulated)
            errno = kevent(kqueue, null, kevent, KEVENT_WAIT_TIMEOUT);
         else
            keventIsPopulated = false;

         // Stops when the queue was closed or replaced since this waiter started.
         if (kqueue != getKQueue(false))
            break;

         // Checked and closed under the lock of addStorageListener, so no subscription is added
         // to a queue that is being closed.
         synchronized (this) {
            if (0 != errno || subscriptions.isEmpty()) {
               closeKQueue();
               break;
            }
         }

         // Only vnode events are handled; anything else is skipped.
         if (EVFILT_VNODE != kevent[KEVENT_FILTER])
            continue;

         StorageSubscription subscription = getStorageSubscription(kevent[KEVENT_IDENT], kevent[KEVENT_UDATA]);

         if (null == subscription)
            continue;

         // For example fflags = NOTE_WRITE|NOTE_ATTRIB = 0x0A sets type 2 and, with no rename,
         // delete or revoke bit, notifies with type 2.
         int stgEventType = 0;
         int fflags = kevent[KEVENT_FFLAGS];

         // content changed
         if (NOTE_WRITE == (fflags & NOTE_WRITE) || NOTE_EXTEND == (fflags & NOTE_EXTEND)
               || NOTE_ATTRIB == (fflags & NOTE_ATTRIB))
            stgEventType = 2;

         if (NOTE_RENAME == (fflags & NOTE_RENAME)) {
            // read the next event; if it deletes the same file, skip the rename and handle that event next
            errno = kevent(kqueue, null, kevent, 5);
            keventIsPopulated = true;

            // A failed look-ahead still leaves the flag set, so the next pass skips reading and
            // the errno check closes the queue.
            if (0 != errno)
               continue;

            // fflags and subscription were taken before the look-ahead overwrote the array, so a
            // rename not followed by a delete is still handled below.
            int newFflags = kevent[KEVENT_FFLAGS];

            if (kevent[KEVENT_IDENT] == subscription.fileDesc && NOTE_DELETE == (newFflags & NOTE_DELETE))
               continue;
         }

         if (NOTE_RENAME == (fflags & NOTE_RENAME) || NOTE_DELETE == (fflags & NOTE_DELETE)
               || NOTE_REVOKE == (fflags & NOTE_REVOKE)) {
            // the watched descriptor is no longer valid, watch the path again
            removeStorageSubscription(subscription);

            // getListeners carries the old listeners over; if watching again fails, they are still
            // notified through the old subscription object.
            StorageSubscription newSubscription = addStorageSubscription(subscription.path,
                  subscription.getListeners(), getKQueue(true));
            // Type 4 when the path could not be opened and registered again, type 2 when it could.
            if (null == newSubscription) {
               stgEventType = 4;
            } else {
               subscription = newSubscription; // use new subscription
               stgEventType = 2;
            }
         }

         if (0 == stgEventType)
            continue;

         // Each event names a single empty path as its cause.
         StorageEvent event = new StorageEvent(this, stgEventType, EMPTY_PATH_CAUSES);

         // If a listener throws and the queue is unchanged with subscriptions left, a new waiter
         // is submitted and the break in finally discards the exception and ends this one;
         // otherwise the exception ends the task.
         boolean success = false;
         try {
            subscription.notifyListeners(event);

            success = true;
         } finally {
            if (!success) {
               if (kqueue == getKQueue(false)) {
                  keventWait = null;

                  if (!subscriptions.isEmpty()) {
                     ensureKEventWait(kqueue);

                     break;
                  }
               }
            }
         }
      }
   }

   private native int kqueue(int[] kqueueFd);

   private native boolean moveToTrash(String parentPath, String name);

   private native int open(String path, int flags, int[] fd);

   @Override
   public synchronized void removeStorageListener(File file, IStorageListener listener) {
      StorageSubscription subscription = getStorageSubscription(file.getAbsolutePath());
      if (null != subscription) {
         if (0 >= subscription.removeListener(listener))
            removeStorageSubscription(subscription);
      }
   }

   /**
    * Taken out of the list first so the waiter no longer matches events to it.
    */
   private void removeStorageSubscription(StorageSubscription subscription) {
      subscriptions.remove(subscription);

      if (LOG.isInfoEnabled())
         LOG.info("Remove subscription " + subscription);

      int kqueue = getKQueue(false);

      if (kqueue > -1) {
         // Sends EV_DELETE|EV_DISABLE = 0x0A for the descriptor; when there is no queue only the
         // descriptor is closed.
         int[] kevent = new int[] { subscription.fileDesc, EVFILT_VNODE, EV_DELETE | EV_DISABLE, 0, 0, 0 };
         kevent(kqueue, kevent, null, 0);
      } else
         LOG.warn("FAILED to get queue on remove " + subscription);

      // Closed after the delete request, so the request cannot meet a reused descriptor number.
      close(subscription.fileDesc);
   }
}
