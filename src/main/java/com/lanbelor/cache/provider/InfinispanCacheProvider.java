/*
 * Adapts an Infinispan Cache to the SusiBaseCacheProvider operations. afterInitCS reads the
 * put-mode attributes, serviceStart stores the cache returned by the inherited cache(stl), and
 * newCache looks the cache up in a JNDI-bound container or builds it from a configuration file.
 * Reads, removals and clear go straight to the cache field, so they need serviceStart to have run
 * first. Multi-key and list writes pass through toMap and then putToCache, which picks an
 * asynchronous, looped or bulk put. serviceStop can clear and remove the cache and stop a
 * file-built manager.
 */
package com.lanbelor.cache.provider;

import com.lanbelor.cache.SusiBaseCacheProvider;
import com.lanbelor.cache.SusiCacheEntry;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoCache;
import com.lanbelor.translog.log.msg.STL;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.naming.InitialContext;

import org.infinispan.Cache;
import org.infinispan.manager.CacheContainer;
import org.infinispan.manager.DefaultCacheManager;

/**
 * Cache provider backed by an Infinispan cache.
 * <ul>
 * <li> <code>cacheContainerJNDI</code>: JNDI name of a bound cache container
 * <li> <code>cacheContainerFile</code>: Infinispan configuration file, resolved from the core config directory
 * <li> <code>cacheName</code>: name of the cache; the default cache is used if not set
 * <li> <code>asynchPut</code>: put entries asynchronously (default false)
 * <li> <code>asynchWaitTime</code>: milliseconds to wait for the asynchronous puts; no waiting if not positive (default -1)
 * <li> <code>synchPutLoop</code>: put entries one by one instead of a single putAll (default false)
 * <li> <code>clearOnReload</code>: clear and remove the cache when the service stops (default false)
 * </ul>
 */
public class InfinispanCacheProvider extends SusiBaseCacheProvider {
  private static final long serialVersionUID = 1L;

  /**
   * Assigned in serviceStart; until then every method that dereferences it throws
   * NullPointerException.
   */
  private Cache<Object, Object> cache                           = null;
  
  /**
   * Checked before synchPutLoop in putToCache, so when both are true the puts are asynchronous.
   */
  private boolean asynchPut = false;
  
  private boolean synchPutLoop = false;
  
  /**
   * Only consulted when asynchPut is true; zero or negative means the futures are never awaited.
   */
  private long asynchWaitTime = -1;
  
  /**
   * Cache manager that newCache built from cacheContainerFile; stopped when clearOnReload removes
   * the cache, so the next start builds a new one. A JNDI-bound container is left running.
   */
  private DefaultCacheManager fileCacheManager = null;
  
  @Override
  public void afterInitCS() throws CodeSystemException{
    super.afterInitCS();
    // Read once here, so attribute changes take effect only when afterInitCS runs again.
    this.asynchPut = this.getAttrValBool("asynchPut", false);
    this.synchPutLoop = this.getAttrValBool("synchPutLoop", false);
    // The integer attribute is widened to long; a value of 0 behaves like the default -1, with no
    // waiting.
    this.asynchWaitTime = this.getAttrValInt("asynchWaitTime", -1);
  }
  
  protected void serviceStart(final STL stl) throws Throwable{
    stl.debug("init InfinispanCacheProvider '" + this.buildCfgHierarchyInfo() + "' with config :" + this.getAttributes());
    this.cache = (Cache<Object, Object>) this.cache(stl);
  }
  
  protected void serviceStop(final STL stl) throws Throwable{
    // Read at stop time rather than in afterInitCS. clear is skipped if no cache was ever
    // obtained, but remove(stl) still runs, and a cache manager built from the file is stopped.
    if (this.getAttrValBool("clearOnReload", false)){
      stl.debug("InfinispanCacheProvider clearOnReload is true for :" + this.buildCfgHierarchyInfo() + ", clear and remove cache now");
      if (this.cache != null)
        this.clear(stl);
      this.remove(stl);
      if (this.fileCacheManager != null) {
        this.fileCacheManager.stop();
        this.fileCacheManager = null;
      }
    }   
  }

  /**
   * JNDI wins when both sources are set, and a whitespace-only value counts as unset; for example,
   * cacheContainerJNDI "  " with cacheContainerFile set takes the file branch. A null cacheName
   * selects the default cache, but an empty cacheName is passed through as a name.
   */
  protected Object newCache(final STL stl) throws Exception{
    String cacheContainerJndi = this.getAttrVal("cacheContainerJNDI", null);
    String cacheContainerFile = this.getAttrVal("cacheContainerFile", null);
    String cacheName = this.getAttrVal("cacheName", null);
    if (cacheContainerJndi!=null && cacheContainerJndi.trim().length()>0) {
      stl.debug("InfinispanCacheProvider '" + this.getKey() + "' newCache called for cacheContainerJndi :" + cacheContainerJndi + ", and cacheName :" + cacheName);
      // A new InitialContext is created on each call, and the looked-up object must be an
      // Infinispan CacheContainer or the cast fails.
      InitialContext context = new InitialContext();
      CacheContainer container = (CacheContainer) context.lookup(cacheContainerJndi);
      return (cacheName == null ? container.getCache() : container.getCache(cacheName));
    }
    else if (cacheContainerFile!=null && cacheContainerFile.trim().length()>0){
      stl.debug("InfinispanCacheProvider '" + this.getKey() + "' newCache called for cacheContainerFile :" + cacheContainerFile + ", and cacheName :" + cacheName);
      File file = this.cfgFileCore(cacheContainerFile ); // get the file from the core config directory
      if (!file.exists())
        throw new Exception("Unable to create InfinispanCacheProvider '" + this.buildCfgHierarchyInfo() + "' - Config file does not exist: " + file.getAbsolutePath());
      DefaultCacheManager manager = new DefaultCacheManager(file.getAbsolutePath());
      // Kept so serviceStop can stop this manager when clearOnReload is set.
      this.fileCacheManager = manager;
      return (cacheName == null ? manager.getCache() : manager.getCache(cacheName));
    }
    else throw new Exception("Unable to create InfinispanCacheProvider '" + this.buildCfgHierarchyInfo() + "' - NO 'cacheContainerJNDI' and NO 'cacheContainerFile' configured");
  }
  
  /**
   * Keys with no entry are skipped, so the result can be shorter than the keys and positions need
   * not match; for keys [a, b, c] with b absent, the result is [value of a, value of c].
   */
  public List<Object> get(Iterable<Object> keys, final STL stl) throws SException{
    if (stl.shouldLog().trace()) stl.trace("InfinispanCacheProvider '" + this.getKey() + "' - get :" + keys);
    List<Object> value = new ArrayList<Object>();
    Iterator<Object> iterator = keys.iterator();
    while (iterator.hasNext()){
      Object val = this.cache.get(iterator.next());
      if (val != null) value.add(val);
    };
    return value;
  }

  /**
   * Fails on the first missing key; values found before it are discarded. The exception carries
   * the key as a String.
   */
  public List<Object> getNN(Iterable<Object> keys, final STL stl) throws SException{
    if (stl.shouldLog().trace()) stl.trace("InfinispanCacheProvider '" + this.getKey() + "' - getNN :" + keys);
    List<Object> value = new ArrayList<Object>();
    Iterator<Object> iterator = keys.iterator();
    while (iterator.hasNext()){
      final Object k = iterator.next(); 
      Object val = this.cache.get(k);
      if (val != null) value.add(val);
      else throw new SException(SExceptionInfoCache.NotNullAbleCacheEntryNotFoundWithKey, String.valueOf(k), this.buildCfgHierarchyInfo());
    };
    return value;
  }

  /**
   * Answers from containsKey without reading the value and without trace logging.
   */
  public boolean exists(Object key, final STL stl) throws SException{
    return this.cache.containsKey(key);
  }

  public Object get(Object key, final STL stl) throws SException{
    if (stl.shouldLog().trace()) stl.trace("InfinispanCacheProvider '" + this.getKey() + "' - get :" + key);
    return this.cache.get(key);
  }

  /**
   * Delegates to get, so with trace enabled the key is logged twice, once here and once in get.
   */
  public Object getNN(Object key, final STL stl) throws SException{
    if (stl.shouldLog().trace()) stl.trace("InfinispanCacheProvider '" + this.getKey() + "' - getNN :" + key);
    final Object obj = this.get(key, stl);
    if (obj == null) throw new SException(SExceptionInfoCache.NotNullAbleCacheEntryNotFoundWithKey, String.valueOf(key), this.buildCfgHierarchyInfo());
    return obj;
  }

  public void remove(Object key, final STL stl) throws SException{
    if (stl.shouldLog().trace()) stl.trace("InfinispanCacheProvider '" + this.getKey() + "' - remove :" + key);
    this.cache.remove(key);
  }

  /**
   * Removes keys one call at a time; there is no bulk removal and no put-mode switch here.
   */
  public void remove(Iterable<?> keys, final STL stl) throws SException{
    if (stl.shouldLog().trace()) stl.trace("InfinispanCacheProvider '" + this.getKey() + "' - remove :" + keys);
    Iterator<?> iterator = keys.iterator();
    while (iterator.hasNext()) { this.cache.remove(iterator.next()); };
  }

  /**
   * A single-key entry goes to cache.put directly and ignores asynchPut and synchPutLoop; only
   * entries with key() null use putToCache.
   */
  public void add(SusiCacheEntry<?, ?> entry, final STL stl) throws SException{
    if (stl.shouldLog().trace()) stl.trace("InfinispanCacheProvider '"  + this.getKey() + "' - add :" + (entry.key() != null ? entry.key() : entry.keys()));
    this.put(entry, stl);
  }
  
  /**
   * Entries are merged into one HashMap first, so when two entries share a key, the later entry's
   * value is the one written.
   */
  public void add(List<? extends SusiCacheEntry<?, ?>> entries, final STL stl) throws SException{
    for (SusiCacheEntry<?, ?> e : entries) stl.trace("InfinispanCacheProvider '"  + this.getKey() + "' - add :" + (e.key() != null ? e.key() : e.keys()));
    this.putToCache(this.toMap(entries),stl);
  }

  /**
   * Delegates to the cache's atomic computeIfAbsent; the trace prints the key rather than the
   * provider key.
   */
  public Object computeIfAbsent(final Object key, final Function<Object, Object> mappingFunction, final STL stl) throws SException{
    if (stl.shouldLog().trace()) stl.trace("InfinispanCacheProvider '"  + key + "' - computeIfAbsent");
    return cache.computeIfAbsent(key,mappingFunction);
  }

  public Object compute(final Object key, final BiFunction<Object, Object,Object> mappingFunction, final STL stl) throws SException{
    if (stl.shouldLog().trace()) stl.trace("InfinispanCacheProvider '"  + key + "' - compute");
    return cache.compute(key,mappingFunction);
  }

  public void clear(final STL stl) throws SException{
    if (stl.shouldLog().trace()) stl.trace("InfinispanCacheProvider '" + this.getKey() + "' - clear");
    this.cache.clear();
  }

  /**
   * Always returns 0 and never queries the cache; stats is where the real entry count comes from.
   */
  public long size(final STL stl) throws SException{
    long size = 0;
    if (stl.shouldLog().trace()) {
      stl.trace("InfinispanCacheProvider: Using size() method on Infinispan is not recommneded, returning 0!");
      stl.trace("InfinispanCacheProvider '" + this.getKey() + "' - size :" + size);
    }
    return size;
  }

  /**
   * Calls cache.size() on every invocation to build the message.
   */
  public String stats(final STL stl) throws SException{
    int size = this.cache.size();
    return "InfinispanCacheProvider '"  + this.getKey() + "' is holding '" + size + "' entries";
  }

  public String cacheKey() {
    return this.buildCfgHierarchyInfo();
  }
  
  public Set<Object> keySet(final STL stl) {
    if (stl.shouldLog().trace()) stl.trace("InfinispanCacheProvider '" + this.getKey() + "' - keySet");
    return this.cache.keySet();
  }

  /**
   * A non-null key() takes precedence over keys(); otherwise every key in keys() gets the same
   * value.
   */
  private void put(final SusiCacheEntry<?,?> entry, final STL stl) {
    if (entry.key() != null) 
           this.cache.put(entry.key(), entry.value());
    else   this.putToCache(this.toMap(entry), stl);
  }
  
  /**
   * Modes are checked in order: asynchPut, then synchPutLoop, then a single putAll. For an empty
   * map, the asynchronous branch creates a zero-length array and allOf completes at once.
   */
  private void putToCache(final Map<Object,Object> map, final STL stl) {
    if (this.asynchPut) {
      stl.info("InfinispanCacheProvider: asynchsPut Enabled, putting entries to the cache asynchronously");
      int i = 0;
      // Sized from map.size() so that each entry gets exactly one slot for its future.
      CompletableFuture<?>[] putFutures = new CompletableFuture<?>[map.size()];
      for (Map.Entry<Object, Object> e : map.entrySet()) {
        putFutures[i++] = this.cache.putAsync(e.getKey(), e.getValue());
      }
      if (this.asynchWaitTime>0) {
        stl.info("InfinispanCacheProvider: entries put to the cache, waiting for results");
        try {
          // The wait limit covers all puts together, not each one; with asynchWaitTime 500 the
          // call returns or fails within about 500 ms. Any failed put, a timeout or an interrupt
          // surfaces as a RuntimeException.
          CompletableFuture.allOf(putFutures).get(this.asynchWaitTime, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException ex) {
          throw new RuntimeException("Unable to put entries into the Infinispan Cache", ex);
        }
        stl.info("InfinispanCacheProvider: all results returned successfully");
      }
    }
    else if (this.synchPutLoop) {
      stl.info("InfinispanCacheProvider: synchPutLoop Enabled, putting entries to the cache sequentially");
      // One put per entry, in the HashMap's iteration order.
      Iterator<Map.Entry<Object, Object>> it =  map.entrySet().iterator();
      while (it.hasNext()) { 
        Map.Entry<Object, Object> next = it.next();
        this.cache.put(next.getKey(), next.getValue());
      }
    }
    else {
     stl.info("InfinispanCacheProvider: asynchsPut and synchPutLoop Disabled, putting all entries to the cache at once!");
     this.cache.putAll(map);
    }
  }
  
  /**
   * Example: keys [a, b] with value v give {a=v, b=v}; duplicate keys collapse into one mapping.
   */
  private Map<Object,Object> toMap(final SusiCacheEntry<?,?> entry){
    Map<Object,Object> map = new HashMap<Object,Object>();
    if (entry.key() != null){
      map.put(entry.key(), entry.value());
    }else {
      for (Object key : entry.keys()){
        map.put(key, entry.value());
      }
    }
    return map;
  }
  
  /**
   * Applies the same single-key or multi-key rule to each entry; later entries overwrite earlier
   * ones on equal keys.
   */
  private Map<Object,Object> toMap(final List<? extends SusiCacheEntry<?,?>> entries){
    Map<Object,Object> map = new HashMap<Object,Object>();
    for (SusiCacheEntry<?,?> entry : entries) {
      if (entry.key() != null){
        map.put(entry.key(), entry.value());
      }else {
        for (Object key : entry.keys()){
          map.put(key, entry.value());
        }
      }
    }
    return map;
  }
  
}
