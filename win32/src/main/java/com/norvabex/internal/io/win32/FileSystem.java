package com.norvabex.internal.io.win32;

import com.norvabex.internal.io.AbstractFileSystem.Feature;
import com.norvabex.internal.io.BaseFileSystem;
import com.norvabex.io.DefaultFileSystem;
import com.norvabex.io.IStorageListener;
import com.norvabex.io.StorageEvent;
import com.norvabex.util.logging.ToString;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Windows native file system implementation.
 * 
 */
public final class FileSystem extends BaseFileSystem
{
	/**
	 * The native context menu object for Windows.
	 */
	private final class ContextMenu extends Menu
	{
		/**
		 * The native shell menu object. 
		 */
		private final AtomicLong nativeObject;

		/**
		 * Class constructor
		 * 
		 * @param parent The parent menu, may be null
		 */
		private ContextMenu(final Menu parent) 
		{
			super(parent);
			this.nativeObject = new AtomicLong();
			// Disposing the menu always frees the native shell menu too.
			addDisposeListener(event -> releaseNative());
		}
		
		/**
		 * Override {@link Menu#checkSubclass()}
		 */
		@Override
		protected void checkSubclass() 
		{
			// override; sub-classing this class is allowed
		}
		/**
		 * Set the native shell menu object specified by the nativeObject param.  
		 * 
		 * @param nativeObject The native shell menu object
		 */
		private void initNativeObject(final long nativeObject) 
		{
			// The compare-and-set from zero lets the native object be set only once. Zero means
			// "not set", and a second call throws rather than replacing an object that was already
			// created.
			if (!this.nativeObject.compareAndSet(0, nativeObject)) {
				throw new IllegalStateException("Already set");
			}
			
			if (LOG.isInfoEnabled()) {
				LOG.info("+++ Create context menu: " + this);
			}
		}
		
		/**
		 * Release the native IContextMenu instance.
		 */
		private void releaseNative()
		{
			if (LOG.isInfoEnabled()) {
				LOG.info("--- Dispose context menu: " + this);
			}
			
			// getAndSet(0) claims the object, so a repeated release sees zero and never destroys
			// the same native object twice.
			final long tmpNativeObject = this.nativeObject.getAndSet(0);
			if (tmpNativeObject != 0L) {
				try {
					nShellMenuDestroy(tmpNativeObject);
				} catch (final Throwable e) {
					LOG.error("Failed to dispose native context menu object", e);
				}
			}
			else {
				LOG.info("Not created or Already disposed native context menu object");
			}
			
			// Clears the single-menu flag claimed in attachContextMenu, even when no native object
			// was set, which allows the next context menu to be created.
			cmShow.set(false);
		}
		
		/**
		 * Override {@link Menu#toString()}
		 */
		@Override
		public String toString() 
		{
			return new StringBuilder(super.toString())
				.append(String.format(", nativeObject=0x%X", nativeObject.get()))
				.toString();
		}
	}

	/**
	 * Listener for changes on a directory.
	 */
	private static class StorageSubscription
	{
		/**
		 * The directory name.
		 */
		public final String path;
		
		/**
		 * The handle of the change notification; native.
		 */
		private int handle;
		
		/**
		 * The listeners of the directory explicitly subscribed to.
		 */
		private final Map<String, List<IStorageListener>> name2listeners;
		
		/**
		 * Class constructor.
		 * 
		 * @param path The name of the directory to subscribe.
		 */
		public StorageSubscription(final String path) 
		{
			this.name2listeners = new HashMap<String, List<IStorageListener>>();
			this.path = path;
		}
		
		/**
		 * Add an IStorageListener to this subscription.
		 * 
		 * @param name The name of the file inside the directory.
		 * @param listener The external listener.
		 */
		public synchronized void addListener(final String name, final IStorageListener listener)
		{
			List<IStorageListener> listeners = name2listeners.get(name);
			if (listeners == null) {
				listeners = new ArrayList<IStorageListener>();
			}
			// A listener already registered for this name is ignored, so each listener is notified
			// once per name.
			if (!listeners.contains(listener)) {
				listeners.add(listener);
				name2listeners.put(name, listeners);
			}
		}
		
		/**
		 * Get the handle of this subscription. 
		 * 
		 * @return The native handle or zero. 
		 */
		public int getHandle()
		{
			return handle;
		}
			
		/**
		 * Notify all listeners of changes of the subscribed directory.
		 */
		public synchronized void notifyListeners()
		{
			// notifyListeners receives no file name, so every watched name in the directory gets
			// an event on each change.
			// Copies are iterated, so a listener may remove itself or others while it is notified.
			final Map<String, List<IStorageListener>> copy = new HashMap<String, List<IStorageListener>>(name2listeners);
			final Set<String> keys = copy.keySet();
			for (final String name : keys) {
				final boolean fileExists = (new File(path, name)).exists();
				// 2 if the file still exists, 4 if it is gone
				final int eventType = (fileExists ? 2 : 4);
				final StorageEvent event = new StorageEvent(
					this, 
					eventType, 
					EMPTY_PATH_CAUSES
				);
				
				final List<IStorageListener> listeners = new ArrayList<IStorageListener>(copy.get(name));
				for (final IStorageListener listener : listeners) {
					listener.storageChanged(event);
				}
			}
		}
		
		/**
		 * Remove the specified IStorageListener. 
		 * 
		 * @param name The name of the file inside the directory.
		 * @param listener The listener.
		 * @return The remaining number of listened names. 
		 */
		public synchronized int removeListener(final String name, final IStorageListener listener)
		{
			// Unknown names or listeners are ignored.
			final List<IStorageListener> listeners = name2listeners.get(name);
			if (listeners != null) {
				listeners.remove(listener);
				// The name is dropped with its last listener, and the returned count of names
				// reaches zero once nothing is watched.
				if (listeners.size() == 0) {
					name2listeners.remove(name);
				}
			}
			return name2listeners.size();
		}
		
		/**
		 * Set the handle of this subscription.
		 * 
		 * @param handle The native handle or zero. 
		 */
		public void setHandle(final int handle) 
		{
			this.handle = handle;
		}
	}
	
	/**
	 * The logger.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(FileSystem.class.getName());

	/**
	 * The empty list of causes.
	 */
	private static final IPath[] EMPTY_PATH_CAUSES = new IPath[] {Path.EMPTY};

	/**
	 * WIN32
	 */
	private static final int FILE_NOTIFY_CHANGE_ATTRIBUTES = 1 << 2;
	/**
	 * WIN32
	 */
	private static final int FILE_NOTIFY_CHANGE_DIR_NAME = 1 << 1;
	/**
	 * WIN32
	 */
	private static final int FILE_NOTIFY_CHANGE_FILE_NAME = 1 << 0;
	/**
	 * WIN32
	 */
	private static final int FILE_NOTIFY_CHANGE_LAST_WRITE = 1 << 4;
	/**
	 * WIN32
	 */
	private static final int FILE_NOTIFY_CHANGE_SIZE = 1 << 3;
	
	/**
	 * The supported attributes. 
	 */
	private static final int SUPPORTED_ATTRIBUTES = 9568672;

	/**
	 * WIN32
	 */
	private static final int WAIT_FOR_MULTIPLE_OBJECTS_TIMEOUT = 30000;
	/**
	 * WIN32
	 */
	private static final int WAIT_OBJECT_0 = 0;
	/**
	 * WIN32
	 */
	private static final int WAIT_TIMEOUT = 258;

	/**
	 * Create the set of supported features.
	 * 
	 * @return The feature set.
	 */
	private static final EnumSet<Feature> createFeatures()
	{
		// Features always available; symbolic link creation is added below.
		EnumSet<Feature> set = EnumSet.of(
			Feature.COPY, 
			Feature.COMPARE_BB, 
			Feature.GET_FILE_INFO, 
			Feature.SET_FILE_INFO, 
			Feature.READ_SYM_LINK, 
			Feature.MOVE_TO_TRASH, 
			Feature.DIR_LIST, 
			Feature.SHOW_CONTEXT_MENU
		);
		
		// Create symbolic links is Windows Vista and above only.
		if (isVistaOrAbove()) {
			// Symbolic link creation is offered only when the OS version check passes.
			set.add(Feature.CREATE_SYM_LINK);
		}

		return set;
	}
	
	/**
	 * Determine if this Win32 version is Vista or above.
	 * 
	 * @return True if this is Vista or above.
	 */
	private static boolean isVistaOrAbove()
	{
		final String osVersion = System.getProperty("os.version");
		if (osVersion != null && osVersion.matches("([6-9]|[1-9]\\d+)(\\..*)?")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Strip leading prefix from absolute Windows file paths.
	 * 
	 * We use absolute file paths beginning with "\??\...". And retrieve, for example, an url like "\??\C:\t1".
	 * 
	 * @param file The file path.
	 * @return Path without prefix in url.
	 */
	private static String stripPrefix(String file)
	{
		// "\??\C:\t1" becomes "C:\t1"; "\??\UNC\srv\share" keeps from index 7, giving
		// "\srv\share", then "\" is prepended: "\\srv\share". Other strings are returned
		// unchanged.
		if (file.startsWith("\\??\\")) {
			if (file.startsWith("\\??\\UNC\\")) {
				file = "\\" + file.substring(7);
			}
			else {
				file = file.substring(4);
			}
		}
		return file;
	}
	
	/**
	 * The registered explicit subscriptions.
	 */
	private final List<StorageSubscription> subscriptions;

	/**
	 * The thread to wait for multiple objects.
	 */
	private Runnable waitForMultipleObjects;

	/**
	 * The number of waitForMultipleObjects thread started so far.
	 */
	private int waitForMultipleObjectsCount;
	
	/**
	 * Atomic {@link Boolean} for multiple {@link ContextMenu} instances.
	 */
	private final AtomicBoolean cmShow;

	/**
	 * Class constructor.
	 */
	public FileSystem() 
	{
		super(createFeatures(), SUPPORTED_ATTRIBUTES);
		this.subscriptions = new ArrayList<StorageSubscription>();
		this.cmShow = new AtomicBoolean();
	}

	/**
	 * Subscribe for changes of the specified resource.
	 * 
	 * @param file The file.
	 * @param listener The listener.
	 */
	public void addStorageListener(final File file, final IStorageListener listener) 
	{
		// Lookup and creation run under one lock, so two adds for the same directory cannot create
		// two subscriptions.
		synchronized (subscriptions) {
			final String path = file.getParent();
			StorageSubscription subscription = getStorageSubscription(path);
			final String name = file.getName();
			if (subscription == null) {
				// If the change notification cannot be created, null is returned and the listener
				// is dropped without an error.
				subscription = addStorageSubscription(path);
				if (subscription != null) {
					subscription.addListener(name, listener);
				}
			}
			else {
				subscription.addListener(name, listener);
			}
		}
	}

	/**
	 * Add a new storage subscription for the specified directory.
	 * 
	 * @param path The directory.
	 * @return A new StorageSubscription instance, or null.
	 */
	private StorageSubscription addStorageSubscription(final String path) 
	{
		// One-element array used as the output slot for the native handle.
		final int[] handle = new int[1];
		StorageSubscription subscription = null;
		// Watches only the directory itself, not its subtree, with the five change flags combined
		// (1+2+4+8+16 = 31).
		final int ret = FindFirstChangeNotification(
			path, 
			false, 
			FILE_NOTIFY_CHANGE_FILE_NAME | FILE_NOTIFY_CHANGE_DIR_NAME | 
			FILE_NOTIFY_CHANGE_ATTRIBUTES | FILE_NOTIFY_CHANGE_SIZE | 
			FILE_NOTIFY_CHANGE_LAST_WRITE, 
			handle
		);
		// A zero result means success. On any other value nothing is registered and no thread is
		// started.
		if (ret == 0) {
			subscription = new StorageSubscription(path);
			subscription.setHandle(handle[0]);
			subscriptions.add(subscription);
			
			ensureWaitForMultipleObjects();
		}
		return subscription;
	}

	/**
	 * Show a shell context menu.
	 * 
	 * @param control
	 *        The parent control, may be null
	 * @param menu
	 *        The parent menu, may be null
	 * @param paths
	 *        The list of path of the selected files from the same directory
	 *        
	 * @return context menu instance
	 * 
	 * @throws NullPointerException
	 *         If paths is null or an entry in paths is null
	 * @throws IllegalArgumentException
	 *         If control was set and the handle of the control is not positive or
	 *         paths is empty, if entries are from different directories or
	 *         There are more than one single shell context menu
	 * @throws UnsupportedOperationException
	 *         If on the current environment context menu is not supported
	 * @throws IOException
	 *         If native shell menu creation failed
	 */
	public Menu attachContextMenu(final Control control, final Menu menu, final Set<File> paths)
		throws NullPointerException, IllegalArgumentException, UnsupportedOperationException, IOException
	{
		if (!isSupportedNative(Feature.SHOW_CONTEXT_MENU)) {
			throw new UnsupportedOperationException("attachContextMenu");
		}
		
		if (paths == null) {
			throw new NullPointerException("paths");
		}
		else if (paths.size() <= 0) {
			throw new IllegalArgumentException("Empty paths");
		}

		long controlHandle = 0L;
		if (control != null) {
			controlHandle = control.handle;
			// A given control must have a positive handle. Without a control, 0 is passed as the
			// parent.
			if (controlHandle <= 0L) {
				throw new IllegalArgumentException("Invalid control handle " + control);
			}
		}
			
		final String[] strPaths = new String[paths.size()];
		int pos = 0;
		File parent = null;
		for (final File path : paths) {
			if (path == null) {
				throw new NullPointerException("path on " + pos);
			}
			
			final File curParent = path.getParentFile();
			// The first entry's parent is the reference. Later entries must have an equal parent,
			// and a null parent matches only another null parent.
			if (pos == 0) {
				parent = curParent;
			}
			else if ((parent != null && !parent.equals(curParent)) || 
				(parent == null && curParent != null))
			{
				throw new IllegalArgumentException("No same parent " + parent + '/' + curParent);
			}
			
			// Absolute paths are passed to the native call, one per selected file.
			strPaths[pos] = path.getAbsolutePath();
			pos++;
		}

		if (LOG.isInfoEnabled()) {
			LOG.info(
				new ToString()
					.append(">>> Create shell context menu, control: " + control + ", menu: " + menu + ", for paths", strPaths)
					.toString()
			);
		}
		
		// Claims the single context-menu slot. All argument checks come first, so a rejected call
		// never leaves the flag set.
		if (cmShow.getAndSet(true)) {
			throw new IllegalArgumentException("Context menu already created");
		}
		
		ContextMenu contextMenuOut = null;
		ContextMenu contextMenu = null;
		try {
			// The menu is created before the native call because its handle is passed to it.
			contextMenu = new ContextMenu(menu);
			// Extended entries are included; the menu is not limited to the default entry.
			final long nativeObject = nShellMenuAttach(controlHandle, contextMenu.handle, strPaths, true, false);
			contextMenu.initNativeObject(nativeObject);
			
			// succeeded
			return contextMenuOut = contextMenu;
		}
		catch (final UnsatisfiedLinkError ex) {
			// native code missing; fall back to the default file system below
			onNativeError(ex, Feature.SHOW_CONTEXT_MENU);
		} 
		catch (final IOException ex) {
			// The rethrown message carries the native message and the requested paths.
			throw new IOException(
				new ToString()
					.append("Create context menu failed because of '")
					.append(ex.getMessage())
					.append("'. Paths", paths)
					.toString()
			);
		}
		finally {
			if (LOG.isInfoEnabled()) {
				LOG.info(
					new ToString()
						.append("<<< Create context menu " + (contextMenuOut == null ? "Failed" : "Succeeded") + ", control: " + control + ", menu: " + menu + ", for paths", strPaths)
						.toString()
				);
			}
			
			// On any failure, dispose releases the SWT menu and, through releaseNative, clears
			// cmShow again; without a menu, cmShow is cleared here.
			if (contextMenuOut == null) {
				// failed
				if (contextMenu != null) {
					contextMenu.dispose();
				}
				else {
					cmShow.set(false);
				}
			}
		}
		
		// Reached only after an UnsatisfiedLinkError; the default file system then builds the
		// menu.
		return DefaultFileSystem.getInstance().attachContextMenu(control, menu, paths);
	}

	/**
	 * Move the specified file (path) to the trash.
	 * 
	 * @param file The file to be deleted.
	 * 
	 * @return True if successfully deleted. 
	 */
	public boolean deleteToTrash(final File file) 
	{
		return moveToTrash(file.getAbsolutePath());
	}
	
	/**
	 * Ensure that a thread exists which is waiting for change notifications 
	 * of the subscriptions. 
	 */
	private void ensureWaitForMultipleObjects()
	{
		// At most one watcher runnable exists at a time. Callers hold the subscriptions lock.
		if (waitForMultipleObjects == null) {
			waitForMultipleObjects = new Runnable() {
				public void run() 
				{
					try {
						waitForMultipleObjects();
					}
					finally {
						synchronized (subscriptions) {
							// Only the runnable still stored in the field clears it. If
							// subscriptions remain, a new watcher thread is started.
							if (this == waitForMultipleObjects) {
								waitForMultipleObjects = null;
								if (subscriptions.size() > 0) {
									ensureWaitForMultipleObjects();
								}
							}
						}
					}
				}
			};
			final Thread thread = new Thread(waitForMultipleObjects);
			// Daemon thread, so the watcher never keeps the JVM alive.
			thread.setDaemon(true);
			// The counter gives each restarted watcher thread a distinct name.
			thread.setName("WaitForMultipleObjects-" + waitForMultipleObjectsCount++);	
			thread.start();
		}
	}
	
	/**
	 * WIN32
	 * 
	 * Create a change notification handle.
	 * 
	 * @param path The path of the directory.
	 * @param watchSubtree If true the whole subtree will be scanned.
	 * @param filter The filter for the notification handle; see FILE_NOTIFY_CHANGE_XXX.
	 * @param handle Output; the handle.
	 * 
	 * @return The result.
	 */
	private native int FindFirstChangeNotification(
		String path, 
		boolean watchSubtree, 
		int filter,
		int[] handle
	);

	/**
	 * WIN32
	 * 
	 * Close the native change notification handle.
	 * 
	 * @param handle The native handle.
	 * @param status Output; the status flag.
	 * 
	 * @return The result.
	 */
	private native int FindCloseChangeNotification(int handle, boolean[] status);

	/**
	 * WIN32
	 * 
	 * Reset the native change notification handle.
	 * 
	 * @param handle The native handle.
	 * @param status Output; the status flag.
	 * 
	 * @return The result.
	 */
	private native int FindNextChangeNotification(int handle, boolean[] status);
	
	/**
	 * Get the subscription for the specified handle.
	 * 
	 * @param handle The native change notification handle.
	 */
	private StorageSubscription getStorageSubscription(final int handle) 
	{
		for (final StorageSubscription subscription : subscriptions) {
			if (subscription.getHandle() == handle) {
				return subscription;
			}
		}
		return null;
	}
	
	/**
	 * Get the subscription for the specified path.
	 * 
	 * @param path The directory.
	 * 
	 * @return The registered StorageSubscription, or null.
	 */
	private StorageSubscription getStorageSubscription(final String path)
	{
		for (final StorageSubscription subscription : subscriptions) {
			// Case-insensitive match, so "C:\Temp" and "c:\temp" share one subscription.
			if (subscription.path.equalsIgnoreCase(path)) {
				return subscription;
			}
		}
		return null;
	}
	
	/**
	 * Move the specified file to the trash.
	 * 
	 * @param file The name of the file to move.
	 * 
	 * @return True if successfully deleted. 
	 */
	private native boolean moveToTrash(String file);

	/**
	 * Show a selection menu.
	 * 
	 * @param parentHwnd The HWND of the parent window or 0 if no parent.
	 * @param menuHwnd The HWND of the menu or 0 if no menu.
	 * @param paths The list of path of the selected files from the same directory.
	 * @param wantExtended If true then extended menu entries are included, too.
	 * @param wantDefault If true then only the default menu entry is included.
	 * 
	 * @return The native shell menu object.
	 * @throws IOException If the native shell menu extension fails 
	 */
	private final native long nShellMenuAttach(long parentHwnd, long menuHwnd, String[] paths, boolean wantExtended, boolean wantDefault) 
		throws IOException;

	/**
	 * Dispose the native shell menu object.
	 * 
	 * @param nativeObject The native shell menu object.
	 * @throws IOException If the native shell menu extension fails 
	 */
	private final native void nShellMenuDestroy(long nativeObject) 
		throws IOException;

	/**
	 * Get the target of the given symbolic link.
	 * 
	 * In case of symbolic link, Windows JNI return a file with a weird prefix.<br>
	 * url = "\??\C:\1.txt" <br>
	 * url = "\??\UNC\..." <br>
	 * 
	 * @param file The file.
	 * 
	 * @return The target without prefix.
	 */
	public String readSymbolicLink(final String file) 
		throws UnsupportedOperationException, IOException 
	{
		final String url = super.readSymbolicLink(file);
		return stripPrefix(url);
	}

	/**
	 * Remove the external IStorageListener.
	 * 
	 * @param file The file to listen for changes.
	 * @param listener The listener.
	 */
	public void removeStorageListener(final File file, final IStorageListener listener) 
	{
		synchronized (subscriptions) {
			final StorageSubscription subscription = getStorageSubscription(file.getParent());
			if (subscription != null) {
				final int count = subscription.removeListener(file.getName(), listener);
				// The subscription is removed, and its handle closed, once no name is watched.
				if (count <= 0) {
					removeStorageSubscription(subscription);
				}
			}
		}
	}
	
	/**
	 * Remove an StorageSubscription from the subscriptions.
	 * 
	 * @param subscription The subscription.
	 */
	private void removeStorageSubscription(final StorageSubscription subscription)
	{
		subscriptions.remove(subscription);
		FindCloseChangeNotification(subscription.getHandle(), null);
	}
	
	/**
	 * Stop the waitForMultipleObjects thread. 
	 */
	private void stopWaitForMultipleObjects()
	{
		// Clearing the field first stops the finally block of the running watcher from restarting
		// itself.
		waitForMultipleObjects = null;
		try {
			for (final StorageSubscription subscription : subscriptions) {
				final int handle = subscription.getHandle(); 
				if (handle != 0) {
					FindCloseChangeNotification(handle, null);
				}
			}
		}
		finally {
			// Cleared in finally, so the list is empty even if closing a handle throws. A later
			// add then creates a fresh subscription and thread.
			subscriptions.clear();
		}
	}	
	
	/**
	 * WIN32
	 * 
	 * Scan all handles to file or directory and wait for changes.
	 * 
	 * @param handles An array of the native handles.
	 * @param waitAll If true wait for all handles, else only one event is sufficient.
	 * @param timeout Timeout in milliseconds.
	 * @param event Output; the wait result.
	 * 
	 * @return The error code.
	 */
	private native int WaitForMultipleObjects(
		int[] handles, 
		boolean waitAll, 
		int timeout, 
		int[] event
	);

	/**
	 * The thread which controls all file subscriptions.
	 */
	private void waitForMultipleObjects()
	{
		final int[] event = new int[1];
		final boolean[] succeeded = new boolean[1];
		for (;;) {
			final int[] handles;
			synchronized (subscriptions) {
				// The handle snapshot is taken under the lock, and the wait below runs outside it,
				// so adds and removes are not blocked for up to the 30000 ms timeout.
				handles = new int[subscriptions.size()];
				int handleCount = 0;
				for (final StorageSubscription subscription : subscriptions) {
					final int handle = subscription.getHandle();
					if (handle != 0) { 
						handles[handleCount++] = handle;
					}
				}
			
				// With no non-zero handle there is nothing to wait on, so everything is closed and
				// the thread ends.
				if (handleCount == 0) {
					stopWaitForMultipleObjects();
					break;
				}
			}
		
			final int result = WaitForMultipleObjects(
				handles, 
				false, 
				WAIT_FOR_MULTIPLE_OBJECTS_TIMEOUT, 
				event
			);
			
			synchronized (subscriptions) {
				// Notify the subscription of the signalled handle.
				if (result != WAIT_OBJECT_0 || subscriptions.size() == 0) {
					stopWaitForMultipleObjects();
					break;
				}
				
				final int index = event[0];
				// Notifies only when the reported index is not WAIT_TIMEOUT and lies within 0 to
				// handles.length - 1.
				if (WAIT_TIMEOUT != index && index >= 0 && (WAIT_OBJECT_0 + handles.length) > index) {
					// Only the signalled handle is notified and reset; the others stay signalled for the
					// next wait.
					final int handle = handles[index - WAIT_OBJECT_0];
					final StorageSubscription subscription = getStorageSubscription(handle);
					// A handle with no subscription belongs to a subscription removed since the snapshot;
					// removeStorageSubscription has closed it.
					if (subscription != null) {
						try {
							subscription.notifyListeners();
						}
						finally {
							// The reset runs in finally, so a listener that throws still leaves the handle
							// reset or its subscription removed.
							final int ret = FindNextChangeNotification(handle, succeeded);
							// Remove the subscription if the handle could not be reset.
							if (ret != 0 || !succeeded[0]) { 
								removeStorageSubscription(subscription);
							}
						}
					}
				}
			}
		}
	}
}
