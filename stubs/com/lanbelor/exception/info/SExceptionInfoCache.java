package com.lanbelor.exception.info;

/**
 * Stand-in for the host framework's cache exception infos.
 */
public enum SExceptionInfoCache {
  NotNullAbleCacheEntryNotFoundWithKey
}
