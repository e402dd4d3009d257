package queue

/** The event queue, named by app.classnames.ClassNames; nothing else uses it yet. */
interface EventQueue
