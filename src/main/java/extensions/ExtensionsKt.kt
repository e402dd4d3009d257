package extensions

import extensions.a_2
import kg.r_2

/**
 * Returns whatever e() yields on the receiver, typed as r_2.
 */
fun a_2.resolve(): r_2 =
    e()
