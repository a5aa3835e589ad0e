package com.lanbelor.cache;

/**
 * Stand-in for the host framework's cache class model; the real one registers the host's own
 * cache classes.
 */
public final class COBClassModelCache {
  public static void init(){
  }
}
