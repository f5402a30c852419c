/*
 * Stand-in for the macOS and Windows system calls behind the natives of both FileSystem parts and
 * BaseFileSystem's link read, on Linux: the kqueue and the Windows change notifications are served
 * by inotify, the trash is this machine's trash folder, and the Windows shell context menu, a host
 * program that is not rebuilt, is a plain native object that only holds the selected paths.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <libgen.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/inotify.h>
#include <sys/stat.h>
#include <unistd.h>

/* macOS kqueue values, as the Java side uses them */
#define EV_ADD 0x0001
#define EV_DELETE 0x0002
#define EVFILT_VNODE (-4)
#define NOTE_DELETE 0x0001
#define NOTE_WRITE 0x0002
#define NOTE_ATTRIB 0x0008
#define NOTE_RENAME 0x0020
#define KEVENT_SIZE 6

/* Windows values */
#define FILE_NOTIFY_CHANGE_NAMES 0x03
#define FILE_NOTIFY_CHANGE_ATTRIBUTES 0x04
#define FILE_NOTIFY_CHANGE_WRITES 0x18
#define WAIT_TIMEOUT 258

#define MAX_WATCHES 256
#define EVENT_BUFFER 4096

/* One vnode watch of a queue (an inotify instance): ident and udata as registered, and the fflags
 * gathered since the last event read, as a kqueue with EV_CLEAR reports them. */
static struct {
   int used, kq, wd, ident, udata, fflags;
} watches[MAX_WATCHES];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* ---- macOS: com.norvabex.internal.io.macosx.FileSystem ---- */

static jint setFd(JNIEnv *env, jintArray out, int fd) {
   if (fd < 0)
      return errno;
   (*env)->SetIntArrayRegion(env, out, 0, 1, &fd);
   return 0;
}

JNIEXPORT jint JNICALL Java_com_norvabex_internal_io_macosx_FileSystem_kqueue(JNIEnv *env, jobject self, jintArray fd) {
   return setFd(env, fd, inotify_init1(IN_CLOEXEC));
}

JNIEXPORT jint JNICALL Java_com_norvabex_internal_io_macosx_FileSystem_open(JNIEnv *env, jobject self, jstring path,
      jint flags, jintArray fd) {
   const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
   int opened = open(cpath, O_RDONLY | O_CLOEXEC);
   jint rc = setFd(env, fd, opened);
   (*env)->ReleaseStringUTFChars(env, path, cpath);
   return rc;
}

JNIEXPORT void JNICALL Java_com_norvabex_internal_io_macosx_FileSystem_close(JNIEnv *env, jobject self, jint fd) {
   pthread_mutex_lock(&lock);
   for (int i = 0; i < MAX_WATCHES; i++)
      if (watches[i].used && watches[i].kq == fd)
         watches[i].used = 0;
   pthread_mutex_unlock(&lock);
   close(fd);
}

static int addWatch(int kq, int ident, int udata) {
   char path[32];
   // the descriptor's own link, so the open file is watched even where its path has changed
   snprintf(path, sizeof path, "/proc/self/fd/%d", ident);
   int wd = inotify_add_watch(kq, path, IN_MODIFY | IN_ATTRIB | IN_MOVE_SELF | IN_DELETE_SELF);
   if (wd < 0)
      return errno;
   int rc = ENOMEM;
   pthread_mutex_lock(&lock);
   for (int i = 0; i < MAX_WATCHES && rc; i++)
      if (!watches[i].used) {
         watches[i].used = 1;
         watches[i].kq = kq;
         watches[i].wd = wd;
         watches[i].ident = ident;
         watches[i].udata = udata;
         watches[i].fflags = 0;
         rc = 0;
      }
   pthread_mutex_unlock(&lock);
   return rc;
}

static void deleteWatch(int kq, int ident) {
   pthread_mutex_lock(&lock);
   for (int i = 0; i < MAX_WATCHES; i++)
      if (watches[i].used && watches[i].kq == kq && watches[i].ident == ident) {
         inotify_rm_watch(kq, watches[i].wd);
         watches[i].used = 0;
      }
   pthread_mutex_unlock(&lock);
}

/* Moves the first watch of kq with gathered fflags into event; returns whether there was one. */
static int takeEvent(int kq, jint *event) {
   int found = 0;
   pthread_mutex_lock(&lock);
   for (int i = 0; i < MAX_WATCHES && !found; i++)
      if (watches[i].used && watches[i].kq == kq && watches[i].fflags) {
         jint taken[KEVENT_SIZE] = { watches[i].ident, EVFILT_VNODE, 0, watches[i].fflags, 0, watches[i].udata };
         memcpy(event, taken, sizeof taken);
         watches[i].fflags = 0;
         found = 1;
      }
   pthread_mutex_unlock(&lock);
   return found;
}

/* Reads the pending inotify events of kq into the fflags of their watches. */
static int gatherEvents(int kq) {
   char buffer[EVENT_BUFFER] __attribute__((aligned(__alignof__(struct inotify_event))));
   ssize_t length = read(kq, buffer, sizeof buffer);
   if (length < 0)
      return errno;
   pthread_mutex_lock(&lock);
   for (char *next = buffer; next < buffer + length;) {
      struct inotify_event *event = (struct inotify_event *) next;
      for (int i = 0; i < MAX_WATCHES; i++) {
         if (!watches[i].used || watches[i].kq != kq || watches[i].wd != event->wd)
            continue;
         struct stat st;
         if (event->mask & IN_MODIFY)
            watches[i].fflags |= NOTE_WRITE;
         // an unlinked file that is still open reports its link count dropping to zero
         if (event->mask & IN_ATTRIB)
            watches[i].fflags |= 0 == fstat(watches[i].ident, &st) && 0 == st.st_nlink ? NOTE_DELETE : NOTE_ATTRIB;
         if (event->mask & IN_MOVE_SELF)
            watches[i].fflags |= NOTE_RENAME;
         if (event->mask & IN_DELETE_SELF)
            watches[i].fflags |= NOTE_DELETE;
      }
      next += sizeof(struct inotify_event) + event->len;
   }
   pthread_mutex_unlock(&lock);
   return 0;
}

JNIEXPORT jint JNICALL Java_com_norvabex_internal_io_macosx_FileSystem_kevent(JNIEnv *env, jobject self, jint kq,
      jintArray changeList, jintArray eventList, jint timeout) {
   if (changeList) {
      jint change[KEVENT_SIZE];
      (*env)->GetIntArrayRegion(env, changeList, 0, KEVENT_SIZE, change);
      if (change[2] & EV_ADD) {
         int rc = addWatch(kq, change[0], change[5]);
         if (rc)
            return rc;
      } else if (change[2] & EV_DELETE)
         deleteWatch(kq, change[0]);
   }
   if (!eventList)
      return 0;

   // at most one event; none, a cleared array, on a timeout
   jint event[KEVENT_SIZE] = { 0 };
   if (!takeEvent(kq, event)) {
      struct pollfd queue = { kq, POLLIN, 0 };
      int ready = poll(&queue, 1, timeout * 1000);
      if (ready < 0)
         return errno;
      if (ready > 0) {
         int rc = gatherEvents(kq);
         if (rc)
            return rc;
         takeEvent(kq, event);
      }
   }
   (*env)->SetIntArrayRegion(env, eventList, 0, KEVENT_SIZE, event);
   return 0;
}

/* ---- the trash, on both parts ---- */

static jboolean trash(const char *path) {
   char folder[PATH_MAX], target[2 * PATH_MAX + 16], copy[PATH_MAX];
   const char *data = getenv("XDG_DATA_HOME"), *home = getenv("HOME");
   if (data && *data)
      snprintf(folder, sizeof folder, "%s/Trash/files", data);
   else
      snprintf(folder, sizeof folder, "%s/.local/share/Trash/files", home ? home : "");
   for (char *slash = strchr(folder + 1, '/');; slash = strchr(slash + 1, '/')) {
      if (slash)
         *slash = '\0';
      mkdir(folder, 0700);
      if (!slash)
         break;
      *slash = '/';
   }

   // a name already in the trash gets a number
   snprintf(copy, sizeof copy, "%s", path);
   const char *name = basename(copy);
   snprintf(target, sizeof target, "%s/%s", folder, name);
   struct stat st;
   for (int n = 1; 0 == lstat(target, &st); n++)
      snprintf(target, sizeof target, "%s/%s.%d", folder, name, n);
   return 0 == rename(path, target);
}

JNIEXPORT jboolean JNICALL Java_com_norvabex_internal_io_macosx_FileSystem_moveToTrash(JNIEnv *env, jobject self,
      jstring parentPath, jstring name) {
   char path[PATH_MAX];
   const char *cparent = (*env)->GetStringUTFChars(env, parentPath, NULL);
   const char *cname = (*env)->GetStringUTFChars(env, name, NULL);
   snprintf(path, sizeof path, "%s/%s", cparent, cname);
   (*env)->ReleaseStringUTFChars(env, parentPath, cparent);
   (*env)->ReleaseStringUTFChars(env, name, cname);
   return trash(path);
}

JNIEXPORT jboolean JNICALL Java_com_norvabex_internal_io_win32_FileSystem_moveToTrash(JNIEnv *env, jobject self,
      jstring file) {
   const char *cfile = (*env)->GetStringUTFChars(env, file, NULL);
   jboolean moved = trash(cfile);
   (*env)->ReleaseStringUTFChars(env, file, cfile);
   return moved;
}

/* ---- BaseFileSystem ---- */

JNIEXPORT jstring JNICALL Java_com_norvabex_internal_io_BaseFileSystem_nReadSymbolicLink(JNIEnv *env, jobject self,
      jstring file) {
   char target[PATH_MAX];
   const char *cfile = (*env)->GetStringUTFChars(env, file, NULL);
   ssize_t length = readlink(cfile, target, sizeof target - 1);
   int error = errno;
   (*env)->ReleaseStringUTFChars(env, file, cfile);
   if (length < 0) {
      (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), strerror(error));
      return NULL;
   }
   target[length] = '\0';
   return (*env)->NewStringUTF(env, target);
}

/* ---- Windows: com.norvabex.internal.io.win32.FileSystem; a handle is an inotify instance ---- */

JNIEXPORT jint JNICALL Java_com_norvabex_internal_io_win32_FileSystem_FindFirstChangeNotification(JNIEnv *env,
      jobject self, jstring path, jboolean watchSubtree, jint filter, jintArray handle) {
   uint32_t mask = 0;
   if (filter & FILE_NOTIFY_CHANGE_NAMES)
      mask |= IN_CREATE | IN_DELETE | IN_MOVED_FROM | IN_MOVED_TO;
   if (filter & FILE_NOTIFY_CHANGE_ATTRIBUTES)
      mask |= IN_ATTRIB;
   if (filter & FILE_NOTIFY_CHANGE_WRITES)
      mask |= IN_MODIFY;

   int notification = inotify_init1(IN_NONBLOCK | IN_CLOEXEC);
   if (notification < 0)
      return errno;
   const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
   int wd = inotify_add_watch(notification, cpath, mask);
   int error = errno;
   (*env)->ReleaseStringUTFChars(env, path, cpath);
   if (wd < 0) {
      close(notification);
      return error;
   }
   (*env)->SetIntArrayRegion(env, handle, 0, 1, &notification);
   return 0;
}

JNIEXPORT jint JNICALL Java_com_norvabex_internal_io_win32_FileSystem_WaitForMultipleObjects(JNIEnv *env,
      jobject self, jintArray handles, jboolean waitAll, jint timeout, jintArray event) {
   jsize count = (*env)->GetArrayLength(env, handles);
   jint *ids = (*env)->GetIntArrayElements(env, handles, NULL);
   struct pollfd *fds = calloc(count + 1, sizeof *fds);
   for (jsize i = 0; i < count; i++) {
      fds[i].fd = ids[i] ? ids[i] : -1;
      fds[i].events = POLLIN;
   }
   (*env)->ReleaseIntArrayElements(env, handles, ids, JNI_ABORT);

   int ready = poll(fds, count, timeout), error = errno;
   jint signalled = WAIT_TIMEOUT;
   for (jsize i = 0; ready > 0 && i < count && WAIT_TIMEOUT == signalled; i++)
      if (fds[i].revents)
         signalled = i;
   free(fds);
   if (ready < 0)
      return error;
   (*env)->SetIntArrayRegion(env, event, 0, 1, &signalled);
   return 0;
}

static void setStatus(JNIEnv *env, jbooleanArray status, int rc) {
   jboolean succeeded = 0 == rc;
   if (status)
      (*env)->SetBooleanArrayRegion(env, status, 0, 1, &succeeded);
}

JNIEXPORT jint JNICALL Java_com_norvabex_internal_io_win32_FileSystem_FindNextChangeNotification(JNIEnv *env,
      jobject self, jint handle, jbooleanArray status) {
   char buffer[EVENT_BUFFER];
   while (read(handle, buffer, sizeof buffer) > 0)
      ;
   int rc = EAGAIN == errno ? 0 : errno;
   setStatus(env, status, rc);
   return rc;
}

JNIEXPORT jint JNICALL Java_com_norvabex_internal_io_win32_FileSystem_FindCloseChangeNotification(JNIEnv *env,
      jobject self, jint handle, jbooleanArray status) {
   int rc = 0 == close(handle) ? 0 : errno;
   setStatus(env, status, rc);
   return rc;
}

/* The shell menu stand-in: holds copies of the selected paths until it is destroyed. */
struct shellMenu {
   jsize count;
   char *paths[];
};

JNIEXPORT jlong JNICALL Java_com_norvabex_internal_io_win32_FileSystem_nShellMenuAttach(JNIEnv *env, jobject self,
      jlong parentHwnd, jlong menuHwnd, jobjectArray paths, jboolean wantExtended, jboolean wantDefault) {
   jsize count = (*env)->GetArrayLength(env, paths);
   struct shellMenu *menu = malloc(sizeof *menu + count * sizeof(char *));
   menu->count = count;
   for (jsize i = 0; i < count; i++) {
      jstring path = (*env)->GetObjectArrayElement(env, paths, i);
      const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
      menu->paths[i] = strdup(cpath);
      (*env)->ReleaseStringUTFChars(env, path, cpath);
      (*env)->DeleteLocalRef(env, path);
   }
   return (jlong) (intptr_t) menu;
}

JNIEXPORT void JNICALL Java_com_norvabex_internal_io_win32_FileSystem_nShellMenuDestroy(JNIEnv *env, jobject self,
      jlong nativeObject) {
   struct shellMenu *menu = (struct shellMenu *) (intptr_t) nativeObject;
   for (jsize i = 0; i < menu->count; i++)
      free(menu->paths[i]);
   free(menu);
}
