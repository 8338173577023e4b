/*
 * Stand-in for the host platform's validation error levels: a warning lets the bill go on, an
 * error stops it.
 */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error
}
