package interpreter

import app.query.Predicates
import app.query.PropertyIdentifier

/**
 * Exposes Predicates.allMatchObject as an untyped two-argument function; invoke casts its
 * arguments, so mismatched types throw ClassCastException.
 */
class AllPredicatesReference<P>(private val receiver: Predicates<P>) : (Any, Any) -> Any {
  fun applyAllPredicates(identifier: PropertyIdentifier, predicates: List<(P?) -> Boolean>) =
    receiver.allMatchObject(identifier.value, predicates)

  override fun invoke(p1: Any, p2: Any) =
    applyAllPredicates(p1 as PropertyIdentifier, p2 as List<(P?) -> Boolean>)
}
