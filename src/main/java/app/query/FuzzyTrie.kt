package app.query

/**
 * An Aho-Corasick automaton: per state the characters of its edges ([labels]) and the states they
 * lead to ([transitions]), its failure link, and whether a pattern ends there ([accepting]).
 */
class FuzzyTrie(
    val labels: Array<CharArray>,
    val transitions: Array<IntArray>,
    val failureLinks: IntArray,
    val accepting: BooleanArray,
)
