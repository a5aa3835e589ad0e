package com.lanbelor.cache;

import com.lanbelor.cache.provider.InfinispanCacheProvider;
import com.lanbelor.codesystem.define.COBClassModel;

/**
 * Registers the Infinispan cache provider in the class model.
 */
public final class COBClassModelInfinispanCache {
  static{
    // COBClassModelCache is initialized first; the provider is then registered under its simple
    // class name, InfinispanCacheProvider.
    COBClassModelCache.init();
    
    COBClassModel 
    .instance()
      .addClassDef(InfinispanCacheProvider.class.getSimpleName()         , InfinispanCacheProvider.class         , true, "Infinispan cache provider")
      ;
  }
  
  /**
   * Loads the class, which runs the static registration block.
   */
  public static void init(){
  }
}
