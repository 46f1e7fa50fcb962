package com.renvalor.framework.fm.entity;

/**
 * A follow-up mail that was sent, to be recorded once the run ends.
 */
public record EmailStatus(int userId, String emailSequence, String emailContent, String fileName, String problems, String app) {
}
