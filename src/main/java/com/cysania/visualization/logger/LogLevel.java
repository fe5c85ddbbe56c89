package com.cysania.visualization.logger;

/**
 * List of various log levels
 */
public enum LogLevel {
    Info,
    Debug,
    Warning,
    Error,
    Fatal
}
