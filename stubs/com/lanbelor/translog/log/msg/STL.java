package com.lanbelor.translog.log.msg;

/**
 * Stand-in for the host framework's transaction log: prints to standard error; trace only when on.
 */
public class STL {
  private final boolean trace;

  public STL(final boolean trace){ this.trace = trace; }

  public STL shouldLog(){ return this; }

  public boolean trace(){ return this.trace; }

  public void trace(final String msg){ if (this.trace) System.err.println("TRACE " + msg); }

  public void debug(final String msg){ System.err.println("DEBUG " + msg); }

  public void info(final String msg){ System.err.println("INFO  " + msg); }
}
