package app.deviceid

/**
 * Declares no state or behaviour, so instances carry no data.
 */
class QueryStateEngine {}
