package com.lanbelor.codesystem.define;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host framework's class model: classes registered by name, from which the host
 * creates its objects.
 */
public final class COBClassModel {
  private static final COBClassModel INSTANCE = new COBClassModel();

  private final Map<String, Class<?>> classDefs = new HashMap<String, Class<?>>();

  public static COBClassModel instance(){ return INSTANCE; }

  public synchronized COBClassModel addClassDef(final String name, final Class<?> clazz, final boolean instantiable, final String description){
    this.classDefs.put(name, clazz);
    return this;
  }

  /** Host side: creates an object of the class registered under name. */
  public synchronized Object create(final String name) throws ReflectiveOperationException{
    final Class<?> clazz = this.classDefs.get(name);
    if (clazz == null) throw new ClassNotFoundException("No class registered as " + name);
    return clazz.getDeclaredConstructor().newInstance();
  }
}
