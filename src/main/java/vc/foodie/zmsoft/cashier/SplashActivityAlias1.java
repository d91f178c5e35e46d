/*
 * Reuses SplashActivity's whole launch flow unchanged under a second activity class.
 */
package vc.foodie.zmsoft.cashier;

public class SplashActivityAlias1 extends SplashActivity {

}
