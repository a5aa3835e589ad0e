/*
 * Tests the Infinispan cache provider through the host's path: register the classes, create the
 * provider by name, init it with attributes parsed from "name=value" strings, then start it. One
 * DefaultCacheManager is bound in JNDI before all tests and is shared by every case that uses
 * cacheContainerJNDI. Each test uses its own provider key, because caches are kept per cacheKey in
 * a registry shared by all providers. The "keep" case relies on exactly that sharing across
 * provider instances.
 */
package com.lanbelor.cache.provider;

import static org.junit.jupiter.api.Assertions.*;

import com.lanbelor.cache.COBClassModelInfinispanCache;
import com.lanbelor.cache.SusiCacheEntry;
import com.lanbelor.codesystem.define.COBClassModel;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoCache;
import com.lanbelor.translog.log.msg.STL;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.InitialContext;

import org.infinispan.Cache;
import org.infinispan.manager.DefaultCacheManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class InfinispanCacheProviderTest {
  /**
   * Trace is on, so the providers' trace messages appear on standard error during tests.
   */
  private static final STL STL = new STL(true);
  private static final String FILE = "cacheContainerFile=infinispan.xml";
  /**
   * The JNDI name contains ':' but no '=', so start's split at the first '=' keeps it intact.
   */
  private static final String JNDI = "cacheContainerJNDI=java:test/container";
  /**
   * Shared by every test and never stopped here, so entries written through JNDI-based providers
   * persist between tests.
   */
  private static DefaultCacheManager manager;

  @BeforeAll
  static void bindContainer() throws Exception {
    // This path is relative to the working directory and is the same file that cfgFileCore
    // resolves by default.
    manager = new DefaultCacheManager("src/main/config/infinispan.xml");
    new InitialContext().rebind("java:test/container", manager);
  }

  /** Does the host's part: creates the provider by its registered name, configures and starts it. */
  private static InfinispanCacheProvider start(String key, String... attributes) throws Throwable {
    COBClassModelInfinispanCache.init();
    InfinispanCacheProvider provider = (InfinispanCacheProvider) COBClassModel.instance().create("InfinispanCacheProvider");
    Map<String, String> map = new HashMap<>();
    // Each attribute must contain '=', otherwise substring(0, -1) throws; "cacheName=named"
    // becomes cacheName -> named.
    for (String a : attributes) map.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
    provider.init(key, map);
    provider.start(STL);
    return provider;
  }

  private static Cache<?, ?> cacheOf(InfinispanCacheProvider provider) throws Exception {
    // cache returns Object from the shared registry; the cast only works once start has built an
    // Infinispan Cache for this key.
    return (Cache<?, ?>) provider.cache(STL);
  }

  private static InfinispanCacheProvider startWith(String key, Object... keysAndValues) throws Throwable {
    InfinispanCacheProvider provider = start(key, FILE);
    // Arguments are consumed in pairs, so ("a", 1, "b", 2) adds a->1 then b->2; an odd count
    // throws ArrayIndexOutOfBoundsException on the last key.
    for (int i = 0; i < keysAndValues.length; i += 2) provider.add(new SusiCacheEntry<>(keysAndValues[i], keysAndValues[i + 1]), STL);
    return provider;
  }

  @Test
  void registersProviderUnderSimpleName() throws Exception {
    COBClassModelInfinispanCache.init();
    assertInstanceOf(InfinispanCacheProvider.class, COBClassModel.instance().create("InfinispanCacheProvider"));
  }

  @Test
  void startsFromFileOnNamedOrDefaultCache() throws Throwable {
    assertEquals("named", cacheOf(start("fileNamed", FILE, "cacheName=named")).getName());
    // Without cacheName the provider opens the container's default cache, whose name is "default".
    assertEquals("default", cacheOf(start("fileDefault", FILE)).getName());
  }

  @Test
  void refusesMissingFileOrSource() {
    // Covers both failures: a named file that does not exist, and neither cacheContainerJNDI nor
    // cacheContainerFile being given.
    assertTrue(assertThrows(Exception.class, () -> start("noFile", "cacheContainerFile=none.xml")).getMessage().contains("Config file does not exist"));
    assertTrue(assertThrows(Exception.class, () -> start("noSource", "cacheName=named")).getMessage().contains("NO 'cacheContainerJNDI' and NO 'cacheContainerFile'"));
  }

  @Test
  void startsFromJndiOnNamedOrDefaultCache() throws Throwable {
    Cache<?, ?> named = cacheOf(start("jndiNamed", JNDI, "cacheName=named"));
    assertSame(manager, named.getCacheManager());
    assertEquals("named", named.getName());
    assertSame(manager.getCache(), cacheOf(start("jndiDefault", JNDI)));
  }

  @Test
  void jndiWinsOverFile() throws Throwable {
    // A nonexistent file would make start fail, so success proves the file is ignored when JNDI is
    // given.
    assertSame(manager, cacheOf(start("jndiAndFile", JNDI, "cacheContainerFile=none.xml")).getCacheManager());
  }

  @ParameterizedTest
  @ValueSource(strings = { "", "synchPutLoop=true", "asynchPut=true asynchWaitTime=5000", "asynchPut=true" })
  void addsOneKeyMultiKeyAndListEntries(String mode) throws Throwable {
    // The mode is split on spaces: "" leaves just FILE after trim, while "asynchPut=true
    // asynchWaitTime=5000" adds two more attributes. The key includes the mode, so each case gets
    // its own cache.
    InfinispanCacheProvider provider = start("add " + mode, (FILE + " " + mode).trim().split(" "));
    provider.add(new SusiCacheEntry<>("one", 1), STL);
    provider.add(new SusiCacheEntry<>(List.of("a", "b"), "shared"), STL);
    // Within one list, the later multi-key entry overwrites x, so x ends as 2 rather than 1.
    provider.add(List.of(new SusiCacheEntry<>("x", 1), new SusiCacheEntry<>(List.of("x", "y"), 2)), STL);
    // The full-content comparison requires every write, including asynchronous ones, to be visible
    // as soon as add returns.
    assertEquals(Map.of("one", 1, "a", "shared", "b", "shared", "x", 2, "y", 2), new HashMap<>(cacheOf(provider)));
  }

  @Test
  void readsEntries() throws Throwable {
    InfinispanCacheProvider provider = startWith("read", "a", 1, "b", 2);
    assertEquals(1, provider.get("a", STL));
    // Missing keys are skipped rather than returned as null, so [a, missing, b] yields [1, 2].
    assertEquals(List.of(1, 2), provider.get(List.of("a", "missing", "b"), STL));
    assertEquals(1, provider.getNN("a", STL));
    assertEquals(List.of(1, 2), provider.getNN(List.of("a", "b"), STL));
    assertSame(SExceptionInfoCache.NotNullAbleCacheEntryNotFoundWithKey, assertThrows(SException.class, () -> provider.getNN(7, STL)).getInfo());
    // One missing key in the list is enough to make the whole getNN call fail.
    assertSame(SExceptionInfoCache.NotNullAbleCacheEntryNotFoundWithKey, assertThrows(SException.class, () -> provider.getNN(List.of("a", 7), STL)).getInfo());
    assertTrue(provider.exists("a", STL));
    assertFalse(provider.exists("missing", STL));
    assertEquals(Set.of("a", "b"), provider.keySet(STL));
  }

  @Test
  void removesAndClears() throws Throwable {
    InfinispanCacheProvider provider = startWith("remove", "a", 1, "b", 2, "c", 3, "d", 4);
    provider.remove("a", STL);
    provider.remove(List.of("b", "c"), STL);
    assertEquals(Set.of("d"), provider.keySet(STL));
    provider.clear(STL);
    assertTrue(provider.keySet(STL).isEmpty());
  }

  @Test
  void computesValues() throws Throwable {
    InfinispanCacheProvider provider = startWith("compute");
    assertEquals("v1", provider.computeIfAbsent("k", k -> "v1", STL));
    // The key already exists, so the second function is not applied and "v1" stays.
    assertEquals("v1", provider.computeIfAbsent("k", k -> "v2", STL));
    // compute receives the current "v1" and stores "v1!", which the next get confirms.
    assertEquals("v1!", provider.compute("k", (k, v) -> v + "!", STL));
    assertEquals("v1!", provider.get("k", STL));
  }

  @Test
  void sizeIsZeroWhileStatsCountsEntries() throws Throwable {
    InfinispanCacheProvider provider = startWith("stats", "a", 1, "b", 2);
    // size reports 0 even though the cache holds two entries; only stats reflects the real count.
    assertEquals(0, provider.size(STL));
    assertEquals("InfinispanCacheProvider 'stats' is holding '2' entries", provider.stats(STL));
    assertNotEquals(provider.cacheKey(), startWith("other").cacheKey());
  }

  @Test
  void stopKeepsCacheUnlessClearOnReload() throws Throwable {
    startWith("keep", "a", 1).stop(STL);
    // Without clearOnReload, stop leaves the cache in place, so a new provider with the same key
    // still reads a=1.
    assertEquals(1, startWith("keep").get("a", STL));
    InfinispanCacheProvider cleared = start("fresh", FILE, "clearOnReload=true");
    cleared.add(new SusiCacheEntry<>("a", 1), STL);
    Cache<?, ?> before = cacheOf(cleared);
    cleared.stop(STL);
    // With clearOnReload and a file container, stop shuts down that container's manager, so it
    // accepts no more invocations.
    assertFalse(before.getCacheManager().getStatus().allowInvocations());
    InfinispanCacheProvider restarted = start("fresh", FILE, "clearOnReload=true");
    // The restart under the same key builds a new cache, so the earlier entry is gone.
    assertNotSame(before, cacheOf(restarted));
    assertNull(restarted.get("a", STL));
    restarted.add(new SusiCacheEntry<>("a", 2), STL);
    assertEquals(2, restarted.get("a", STL));
    InfinispanCacheProvider bound = start("jfresh", JNDI, "clearOnReload=true");
    bound.add(new SusiCacheEntry<>("a", 1), STL);
    bound.stop(STL);
    // With JNDI, stop empties the shared manager's default cache; the bound manager itself is
    // still usable by later tests.
    assertTrue(manager.getCache().isEmpty());
  }
}
