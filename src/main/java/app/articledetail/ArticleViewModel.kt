/*
 * Wraps a map of article fields and reads each field once, at construction. Missing entries come
 * out as null, and categoryNames comes out as an empty list when absent. Equality, hashing and
 * toString all go through the backing map.
 */
package app.articledetail

class ArticleViewModel(private val _map: HashMap<*, *>) {

    val title = _map["title"] as? String
    val imageUrl = _map["imageUrl"] as? String
    val sourceText = _map["sourceText"] as? String
    val categoryNames: List<String> = _map["categoryNames"] as? List<String> ?: emptyList()
    val dateText = _map["dateText"] as? String
    val editorsText = _map["editorsText"] as? String
    val loading = _map["loading"] as Boolean?

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ArticleViewModel) return false

        // Models compare by map contents, not identity, so two instances built from equal maps are
        // equal.
        if (_map != other._map) return false

        return true
    }

    /**
     * Hashes the same map that equals compares, so equal models always share a hash.
     */
    override fun hashCode(): Int {
        return _map.hashCode()
    }

    override fun toString(): String {
        return "ViewModel(_map=$_map)"
    }
}
