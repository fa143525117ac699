package com.garletia.mule.framework.example;

import com.garletia.mule.framework.api.MuleFramework;

/**
 * Example: asks for a framework builder the way an embedding tool does, and prints what it got or why it failed.
 */
public class FrameworkBuilderExample {

  public static void main(String[] args) {
    try {
      System.out.println("Builder: " + MuleFramework.builder().getClass().getName());
    } catch (Throwable t) {
      System.out.println("No builder:");
      // Prints the whole cause chain, because the reason for the failure may sit several causes
      // deep.
      for (Throwable cause = t; cause != null; cause = cause.getCause()) {
        System.out.println("  " + cause);
      }
    }
  }
}
