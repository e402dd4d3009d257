package options

/** Options an app may give the SDK; none are read yet. */
class SdkOptions
