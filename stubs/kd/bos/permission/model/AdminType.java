/*
 * Stand-in for the host platform's admin types.
 */
package kd.bos.permission.model;

public enum AdminType {
    None,
    SuperAdmin
}
