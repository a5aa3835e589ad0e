/*
 * Turns command-line arguments into cache provider attributes and cache entries, then drives the
 * provider through its host lifecycle: register classes, create by name, init, start, add, read
 * back, print stats, stop. The class model must be initialised before create, and init must run
 * before start. When cacheContainerJNDI is given, the container is bound under that name before
 * init and start, so it already exists when the provider starts. Every entry is read back with the
 * same provider after add, so this prints what the cache actually stored.
 */
package com.lanbelor.cache.example;

import com.lanbelor.cache.COBClassModelInfinispanCache;
import com.lanbelor.cache.SusiCacheEntry;
import com.lanbelor.cache.provider.InfinispanCacheProvider;
import com.lanbelor.codesystem.define.COBClassModel;
import com.lanbelor.translog.log.msg.STL;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;

import org.infinispan.manager.DefaultCacheManager;

/**
 * Does the host's part for the Infinispan cache provider: arguments name=value are its attributes,
 * key:value are entries to add, read back and print.
 */
public final class InfinispanCacheExample {
  public static void main(final String[] args) throws Throwable{
    // Registers the provider classes so that the create call below can find
    // "InfinispanCacheProvider" by name.
    COBClassModelInfinispanCache.init();
    final InfinispanCacheProvider provider = (InfinispanCacheProvider) COBClassModel.instance().create("InfinispanCacheProvider");
    final Map<String, String> attributes = new HashMap<String, String>();
    final List<SusiCacheEntry<Object, Object>> entries = new ArrayList<SusiCacheEntry<Object, Object>>();
    for (String arg : args){
      final int eq = arg.indexOf('=');
      final int colon = arg.indexOf(':');
      // '=' is tested before ':', so "a=b:c" becomes attribute a with value "b:c", and "k:v=w"
      // becomes attribute "k:v" with value "w"; an argument starting with '=' or ':' (index 0)
      // fails both tests and throws.
      if (eq > 0) attributes.put(arg.substring(0, eq), arg.substring(eq + 1));
      else if (colon > 0) entries.add(new SusiCacheEntry<Object, Object>(arg.substring(0, colon), arg.substring(colon + 1)));
      else throw new IllegalArgumentException("Expected name=value or key:value, got: " + arg);
    }
    final STL stl = new STL(false);
    final String jndiName = attributes.get("cacheContainerJNDI");
    if (jndiName != null) // the application server's part: bind a cache container
      new InitialContext().bind(jndiName, new DefaultCacheManager(provider.cfgFileCore("infinispan.xml").getPath()));
    provider.init("example", attributes);
    provider.start(stl);
    provider.add(entries, stl);
    // Each entry here holds a single key, so key() is never null; printing the read-back value
    // rather than the argument shows what the cache really holds.
    for (SusiCacheEntry<Object, Object> entry : entries) System.out.println(entry.key() + " = " + provider.get(entry.key(), stl));
    System.out.println(provider.stats(stl));
    provider.stop(stl);
  }
}
