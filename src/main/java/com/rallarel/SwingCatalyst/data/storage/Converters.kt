package com.rallarel.SwingCatalyst.data.storage

/**
 * Room type converters of SwingDatabase. The columns of the swings table are all plain types, so
 * none is needed yet.
 */
class Converters
