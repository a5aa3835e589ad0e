package com.lanbelor.cache;

import java.util.Collection;

/**
 * Stand-in for the host framework's cache entry: one key, or several keys that share one value.
 */
public class SusiCacheEntry<K, V> {
  private final K key;

  private final Collection<K> keys;

  private final V value;

  public SusiCacheEntry(final K key, final V value){
    this.key = key;
    this.keys = null;
    this.value = value;
  }

  public SusiCacheEntry(final Collection<K> keys, final V value){
    this.key = null;
    this.keys = keys;
    this.value = value;
  }

  public K key(){ return this.key; }

  public Collection<K> keys(){ return this.keys; }

  public V value(){ return this.value; }
}
