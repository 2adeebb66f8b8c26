/*
 * Holds the name of one custom permission as a string constant.
 */
package com.sytenia.ishare;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.sytenia.ishare.permission.JPUSH_MESSAGE" ;
  }
}
