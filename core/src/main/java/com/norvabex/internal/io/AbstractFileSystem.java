package com.norvabex.internal.io;

/**
 * Root of the file systems; names the features a file system may support natively.
 */
public abstract class AbstractFileSystem {
   public enum Feature {
      COPY, COMPARE_BB, GET_FILE_INFO, SET_FILE_INFO, CREATE_SYM_LINK, READ_SYM_LINK, MOVE_TO_TRASH, DIR_LIST,
      URL_EX, GET_USER, GET_GROUP, SHOW_CONTEXT_MENU
   }
}
