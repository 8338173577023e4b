/*
 * Stand-in for the host platform's answer of an eventual-consistency service: the value a service
 * hands back to the machinery that ran it (the next service's lastReturn).
 */
package kd.bos.kdtx.common.invoke;

public class DtxResponse {

    private Object data;

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
