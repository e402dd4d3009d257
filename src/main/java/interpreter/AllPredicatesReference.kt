package interpreter

import app.query.Predicates
import app.query.PropertyIdentifier

/**
 * Exposes Predicates.allPredicates as an untyped two-argument function; invoke casts its
 * arguments, so mismatched types throw ClassCastException.
 */
class AllPredicatesReference(private val receiver: Predicates) : (Any, Any) -> Any {
  fun applyAllPredicates(identifier: PropertyIdentifier, predicates: List<(Any?) -> Boolean>) =
    receiver.allPredicates(identifier, predicates)

  override fun invoke(p1: Any, p2: Any) =
    applyAllPredicates(p1 as PropertyIdentifier, p2 as List<(Any?) -> Boolean>)
}
