/*
 * Stand-in for the host platform's write-back event before a link row of a write-back is created; the stand-in's
 * write-back (kd.bos.standin.Converts) does not raise it, and its plug-ins read nothing of it.
 */
package kd.bos.entity.botp.plugin.args;

public class BeforeCreateArticulationRowEventArgs {
}
