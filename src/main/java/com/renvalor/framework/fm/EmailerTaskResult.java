/*
 * Holds the outcome of one email task as an immutable record: the recipient, whether sending
 * succeeded, its priority, the problem type and whether the recipient is unsubscribed.
 */
package com.renvalor.framework.fm;

public class EmailerTaskResult {
  private final String email;
  private final boolean success;
  private final boolean lowPriority;
  private final String problemType;
  private final boolean unsubscribed;

  /**
   * Values are stored as given with no checks, so email and problemType may be null.
   */
  public EmailerTaskResult(String email, boolean success, boolean lowPriority, String problemType, boolean unsubscribed) {
    this.email = email;
    this.success = success;
    this.lowPriority = lowPriority;
    this.problemType = problemType;
    this.unsubscribed = unsubscribed;
  }

  public String getEmail() {
    return email;
  }

  public boolean isSuccess() {
    return success;
  }

  public boolean isLowPriority() {
    return lowPriority;
  }

  public String getProblemType() {
    return problemType;
  }

  public boolean isUnsubscribed() {
    return unsubscribed;
  }

}
