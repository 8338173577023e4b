/*
 * Stand-in for the host platform's write-back event after a source row was closed by write-back; the stand-in's
 * write-back (kd.bos.standin.Converts) does not raise it, and its plug-ins read nothing of it.
 */
package kd.bos.entity.botp.plugin.args;

public class AfterCloseRowEventArgs {
}
