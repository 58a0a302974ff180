// Surefire listener for composehost's window mode: keeps AWT headful although Robolectric sets java.awt.headless.
package composehost

import org.junit.runner.notification.RunListener

/**
 * RobolectricTestRunner's static init does System.setProperty("java.awt.headless", "true").
 * AWT caches the headless flag on first query, so query it before any Robolectric runner is created
 * (surefire instantiates listeners first). Only in window mode.
 */
class AwtHeadfulListener : RunListener() {
    init {
        if (System.getProperty("composehost.mode") == "window") {
            System.setProperty("java.awt.headless", "false")
            println("AwtHeadfulListener: headless=" + java.awt.GraphicsEnvironment.isHeadless())
        }
    }
}
