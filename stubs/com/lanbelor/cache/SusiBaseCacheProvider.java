package com.lanbelor.cache;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.translog.log.msg.STL;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host framework's base cache provider: the host sets key and attributes with
 * init, then starts and stops the provider. Caches are held in one registry shared by all providers.
 */
public abstract class SusiBaseCacheProvider implements Serializable {
  private static final long serialVersionUID = 1L;

  /** System property naming the core config directory. */
  public static final String CONFIG_CORE_DIR = "susi.config.core";

  private static final Map<String, Object> CACHES = new HashMap<String, Object>();

  private String key;

  private Map<String, String> attributes = new HashMap<String, String>();

  /** Host side: gives the provider its key and configured attributes. */
  public void init(final String key, final Map<String, String> attributes) throws CodeSystemException{
    this.key = key;
    this.attributes = new HashMap<String, String>(attributes);
    this.afterInitCS();
  }

  public void afterInitCS() throws CodeSystemException{
  }

  public void start(final STL stl) throws Throwable{
    this.serviceStart(stl);
  }

  public void stop(final STL stl) throws Throwable{
    this.serviceStop(stl);
  }

  protected abstract void serviceStart(final STL stl) throws Throwable;

  protected abstract void serviceStop(final STL stl) throws Throwable;

  protected abstract Object newCache(final STL stl) throws Exception;

  public abstract String cacheKey();

  public Object cache(final STL stl) throws Exception{
    synchronized (CACHES){
      Object cache = CACHES.get(this.cacheKey());
      if (cache == null) CACHES.put(this.cacheKey(), cache = this.newCache(stl));
      return cache;
    }
  }

  public void remove(final STL stl){
    synchronized (CACHES){ CACHES.remove(this.cacheKey()); }
  }

  public String getKey(){ return this.key; }

  public Map<String, String> getAttributes(){ return this.attributes; }

  public String getAttrVal(final String name, final String defaultValue){
    final String value = this.attributes.get(name);
    return value == null ? defaultValue : value;
  }

  public boolean getAttrValBool(final String name, final boolean defaultValue){
    final String value = this.getAttrVal(name, null);
    return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
  }

  public int getAttrValInt(final String name, final int defaultValue){
    final String value = this.getAttrVal(name, null);
    return value == null ? defaultValue : Integer.parseInt(value.trim());
  }

  public String buildCfgHierarchyInfo(){
    return this.getClass().getSimpleName() + "/" + this.key;
  }

  /** Resolves a file in the core config directory (system property susi.config.core). */
  public File cfgFileCore(final String name){
    return new File(System.getProperty(CONFIG_CORE_DIR, "src/main/config"), name);
  }
}
