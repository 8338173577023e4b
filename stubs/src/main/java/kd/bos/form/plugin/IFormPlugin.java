/*
 * Stand-in for the host platform's screen plug-in: what a screen calls back.
 */
package kd.bos.form.plugin;

public interface IFormPlugin {
}
