package com.lanbelor.exception;

import java.util.Arrays;

/**
 * Stand-in for the host framework's checked exception: an info and its arguments.
 */
public class SException extends Exception {
  private static final long serialVersionUID = 1L;

  private final Enum<?> info;

  public SException(final Enum<?> info, final String... args){
    super(info.name() + " " + Arrays.toString(args));
    this.info = info;
  }

  public Enum<?> getInfo(){ return this.info; }
}
