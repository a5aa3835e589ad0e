package com.lanbelor.codesystem.exception;

/**
 * Stand-in for the host framework's code system exception.
 */
public class CodeSystemException extends Exception {
  private static final long serialVersionUID = 1L;
}
