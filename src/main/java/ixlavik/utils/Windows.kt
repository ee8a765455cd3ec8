package ixlavik.utils

import java.awt.Frame

/**
 * Restores the window if it's minimized and brings it in front of the others.
 */
fun Frame.deiconifyAndBringToFront() {
    if ((extendedState and Frame.ICONIFIED) != 0)
        extendedState = extendedState and Frame.ICONIFIED.inv()
    toFront()
    requestFocus()
}
