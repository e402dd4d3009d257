package interpreter

import app.query.Predicates
import app.query.PropertyIdentifier

/**
 * Exposes Predicates.anyPredicate as an untyped two-argument function; invoke casts, so wrong
 * argument types fail with ClassCastException.
 */
class AnyPredicateReference(private val receiver: Predicates) : (Any, Any) -> Any {
  fun applyAnyPredicate(identifier: PropertyIdentifier, predicates: List<(Any?) -> Boolean>) =
    receiver.anyPredicate(identifier, predicates)

  override fun invoke(p1: Any, p2: Any) =
    applyAnyPredicate(p1 as PropertyIdentifier, p2 as List<(Any?) -> Boolean>)
}
