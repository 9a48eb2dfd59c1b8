/*
 * Adds nothing to SplashActivity and inherits its timed routing and launch-event logging.
 */
package com.ixdatia.customer;

public class SplashActivity2 extends SplashActivity {

}
