/*
 * Callback that receives a caller-chosen key and a message code.
 */
package vc.foodie.zmsoft.cashier.javascript;

public interface OnHandlerListener {
    void onHandler(int key, int what);
}
