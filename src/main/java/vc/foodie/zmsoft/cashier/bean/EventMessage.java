/*
 * Mutable pair of an integer type code and a text message, posted through EventBus; Decompress
 * posts type 2 when the disk is full.
 */
package vc.foodie.zmsoft.cashier.bean;

public class EventMessage {
    private int type;
    private String msg;

    public EventMessage(int type, String msg) {
        this.type = type;
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }

    public int getType() {
        return type;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setType(int type) {
        this.type = type;
    }
}
