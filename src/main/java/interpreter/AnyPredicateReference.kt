package interpreter

import app.query.Predicates
import app.query.PropertyIdentifier

/**
 * Exposes Predicates.anyMatchObject as an untyped two-argument function; invoke casts, so wrong
 * argument types fail with ClassCastException.
 */
class AnyPredicateReference<P>(private val receiver: Predicates<P>) : (Any, Any) -> Any {
  fun applyAnyPredicate(identifier: PropertyIdentifier, predicates: List<(P?) -> Boolean>) =
    receiver.anyMatchObject(identifier.value, predicates)

  override fun invoke(p1: Any, p2: Any) =
    applyAnyPredicate(p1 as PropertyIdentifier, p2 as List<(P?) -> Boolean>)
}
