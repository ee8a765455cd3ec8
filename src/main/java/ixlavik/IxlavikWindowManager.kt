package ixlavik

/**
 * Opens, closes and keeps the state of the program's windows.
 */
class IxlavikWindowManager
