/* Stand-in for the Adjust SDK's LogLevel (used by Tracking): the levels Tracking picks. */
package com.adjust.sdk;

/**
 * The real enum also has VERBOSE, DEBUG, WARN, ERROR and ASSERT.
 */
public enum LogLevel { INFO, SUPRESS }
