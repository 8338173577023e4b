/*
 * Stand-in for the host platform's answer of an eventual-consistency service: what a service
 * hands back to the machinery that ran it.
 */
package kd.bos.kdtx.common.invoke;

public class DtxResponse {
}
