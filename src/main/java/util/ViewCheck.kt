package util

/** What to run once a watched view is visible, and how often to look again while it is not. */
class ViewCheck(val delayMillis: Long, val listener: Runnable)
