package queue

/** The event filter, named by app.classnames.ClassNames; nothing else uses it yet. */
interface EventFilter
